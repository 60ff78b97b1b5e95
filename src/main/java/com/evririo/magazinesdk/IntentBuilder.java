package com.evririo.magazinesdk;

import android.content.Context;
import android.content.Intent;

import com.evririo.magazinesdk.utils.KeepClass;

/**
 * Interface that represents intent builder.
 *
 * @see com.evririo.magazinesdk.utils.KeepClass
 */
public interface IntentBuilder extends KeepClass {

    /**
     * Returns built intent.
     */
    Intent build(Context context);
}

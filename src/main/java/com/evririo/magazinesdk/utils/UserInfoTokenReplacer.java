/*
 * Replaces each UserInfoToken placeholder found in a string with its URL-encoded value for the
 * stored Context, and returns null input unchanged.
 */
package com.evririo.magazinesdk.utils;

import android.content.Context;

public final class UserInfoTokenReplacer
{

    private Context context;


    public UserInfoTokenReplacer(Context context)
    {
        this.context = context;
    }


    public final String replaceTokens(final String str)
    {
        String res = str;
        if (res != null) {
            UserInfoToken[] tokens = UserInfoToken.values();
            for (UserInfoToken token : tokens) {
                // Tokens are tried in declaration order, and a value is computed only when its key
                // occurs.
                if (res.contains(token.key)) {
                    res = res.replace(token.key, token.encodedValue(this.context));
                }
            }
        }
        return res;
    }


}

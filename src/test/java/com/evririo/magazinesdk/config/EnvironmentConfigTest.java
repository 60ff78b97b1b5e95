/*
 * Checks that loading the environment config moves a suid stored as an integer under "suid_key" to
 * a string under "suid_string_key". An integer of -1 counts as no suid and is left where it is,
 * while 42 is rewritten as the string "42" and the old key is removed.
 */
package com.evririo.magazinesdk.config;

import static com.evririo.magazine.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentConfigTest {

    @Test
    public void loadMovesAnOldIntegerSuidToTheStringKey() {
        SharedPreferences prefs = app().getSharedPreferences("com.evririo.magazinesdk.ENVIRONMENT", Context.MODE_PRIVATE);
        // Loading with -1 in the old integer key gives no suid, and the old key stays because
        // nothing was moved.
        prefs.edit().putInt("suid_key", -1).apply();
        assertFalse(EnvironmentConfig.load(app()).isSuidSet());
        assertTrue(prefs.contains("suid_key"));

        prefs.edit().putInt("suid_key", 42).apply();
        EnvironmentConfig env = EnvironmentConfig.load(app());
        assertEquals("42", env.suid);
        assertTrue(env.isSuidSet());
        assertFalse(prefs.contains("suid_key"));
        assertEquals("42", prefs.getString("suid_string_key", null));
    }
}

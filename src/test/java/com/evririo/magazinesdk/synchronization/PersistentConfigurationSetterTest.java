/*
 * Tests PersistentConfigurationSetter.fromSetter and apply. Each case builds a Recommendation from
 * a data type, an enabled flag and JSON data. One sequence of writes to the same key checks three
 * behaviours: a value's stored type is kept, a value of a different type is refused, and a
 * disabled setter removes the key. Other cases check that string sets overwrite each other, and
 * that fromSetter returns null when the key, the value or a supported type is missing.
 */
package com.evririo.magazinesdk.synchronization;

import static com.evririo.magazine.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.evririo.magazinesdk.config.Recommendation;
import com.evririo.magazinesdk.prefs.CustomizationPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PersistentConfigurationSetterTest {

    /**
     * This JSON fragment names preferences file "p" and key "k", and it is placed inside braces
     * along with an optional value.
     */
    private static final String K = "\"preferencesName\":\"p\",\"key\":\"k\"";

    @Test
    public void applyKeepsTheTypeOfAStoredValueAndRefusesIncompleteSetters() {
        SharedPreferences prefs = app().getSharedPreferences("p", Context.MODE_PRIVATE);
        assertTrue(setter("CONFIGURATION_INTEGER", true, "{" + K + ",\"value\":5}").apply(app()));
        // Once "k" holds an int, apply returns false for a string or long write to it, and the int
        // 5 stays in place.
        assertFalse(setter("CONFIGURATION_STRING", true, "{" + K + ",\"value\":\"x\"}").apply(app()));
        assertFalse(setter("CONFIGURATION_LONG", true, "{" + K + ",\"value\":7}").apply(app()));
        assertEquals(5, prefs.getInt("k", 0));
        // A write of the same type is accepted and replaces the value.
        assertTrue(setter("CONFIGURATION_INTEGER", true, "{" + K + ",\"value\":6}").apply(app()));
        assertEquals(6, prefs.getInt("k", 0));
        // A disabled setter needs no value; applying it deletes the key.
        assertTrue(setter("CONFIGURATION_STRING", false, "{" + K + "}").apply(app()));
        assertFalse(prefs.contains("k"));

        // With no preferencesName, the set is stored in the CustomizationPrefs preferences, which
        // is where the assertion below reads it.
        assertTrue(setter("CONFIGURATION_STRINGSET", true, "{\"key\":\"set\",\"value\":[\"a\",\"b\"]}").apply(app()));
        // The second set replaces {a, b} instead of merging with it, and its duplicate "c"
        // collapses to one element.
        assertTrue(setter("CONFIGURATION_STRINGSET", true, "{\"key\":\"set\",\"value\":[\"c\",\"c\"]}").apply(app()));
        assertEquals(Collections.singleton("c"), CustomizationPrefs.getPreferences(app()).getStringSet("set", null));

        // Without a key, no setter is built.
        assertNull(setter("CONFIGURATION_STRING", true, "{\"value\":\"x\"}"));
        // An enabled setter needs a value, while the disabled one above was accepted without one.
        assertNull(setter("CONFIGURATION_STRING", true, "{" + K + "}"));
        assertNull(setter("CONFIGURATION_STRINGSET", true, "{" + K + "}"));
        // DOUBLE is not a supported data type, even with a complete key and value.
        assertNull(setter("CONFIGURATION_DOUBLE", true, "{" + K + ",\"value\":1}"));
    }

    /**
     * fromSetter reads name, dataType, enabled and data from the Recommendation; the name is fixed
     * because no case depends on it.
     */
    private static PersistentConfigurationSetter setter(String dataType, boolean enabled, String data) {
        Recommendation recommendation = new Recommendation();
        recommendation.name = "setting";
        recommendation.dataType = dataType;
        recommendation.enabled = enabled;
        recommendation.data = data;
        return PersistentConfigurationSetter.fromSetter(recommendation);
    }
}

package com.evririo.magazinesdk.notifications;

/**
 * Values the shortcut starts with before the service applies the stored states.
 */
final class ShortcutDefaults {

    /**
     * The shortcut counts as allowed until the stored master state says otherwise, like the master
     * state's own default in CommonPrefs.
     */
    static final boolean ALLOWED = true;

    private ShortcutDefaults() {
    }
}

package com.evririo.silentupgrade;

/**
 * Resource identifiers of the silent upgrade agent, grouped by resource type.
 */
public final class ResourceIds {

    /**
     * Android string resource ids. Each value must match the id the resource table assigns to the
     * string of the same name (res/values/public.xml pins it).
     */
    public static final class StringIds {
        /**
         * Title of the system download notification; formats the application name.
         */
        public static final int upgrade_download_notification_title = 2131165262;
        public static final int upgrade_download_notification_description = 2131165263;
    }
}

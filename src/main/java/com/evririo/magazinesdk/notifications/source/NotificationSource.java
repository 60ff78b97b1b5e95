/*
 * Base for loaders that fetch a single notification's display data and report it to a Listener.
 * Subclasses receive the context, listener and parameter map through the constructor and implement
 * load; SourceType maps a type to its loader, and NotificationData carries the result.
 */
package com.evririo.magazinesdk.notifications.source;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.evririo.magazinesdk.utils.KeepClass;

import java.util.Map;

public abstract class NotificationSource {

    protected Context context;
    protected Listener listener;
    protected Map<String, String> params;

    public NotificationSource(Context context, Listener listener, Map<String, String> params) {
        this.context = context;
        this.listener = listener;
        this.params = params;
    }

    public abstract void load();

    public static final class NotificationData {
        private String            subtitle;
        private BitmapDrawable icon;
        public Uri            iconUri;
        public String category;
        public String id;
        public String title;
        public String description;
        public String actionUrl;
        private boolean visible = false;


        /**
         * Takes category last, unlike the public constructor; subtitle starts null and visible
         * false.
         */
        private NotificationData(String id, String title, String description, BitmapDrawable icon, Uri iconUri, String actionUrl, String category) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.icon = icon;
            this.iconUri = iconUri;
            this.actionUrl = actionUrl;
            this.subtitle = null;
            this.category = category;
            this.visible = false;
        }

        /**
         * Callers pass category fourth; the arguments are reordered for the private constructor.
         */
        public NotificationData(String id, String title, String description, String category, BitmapDrawable icon, Uri iconUri, String actionUrl) {
            this(id, title, description, icon, iconUri, actionUrl, category);
        }
    }

    /**
     * Receives either the loaded data or the exception from a failed load.
     */
    public interface Listener {
        void onLoaded(NotificationData data);

        void onError(Exception e);
    }

    public enum SourceType implements KeepClass {
        MAGAZINE;

        /**
         * Builds a new loader on each call; MAGAZINE is the only constant, so it always returns a
         * MagazineSource, never null.
         */
        public final NotificationSource getInstance(Context context, Listener listener, Map<String, String> params) {
            NotificationSource instance = null;
            switch (this) {
                case MAGAZINE:
                    instance = new MagazineSource(context, listener, params);
                    break;
            }
            return instance;
        }
    }
}

/*
 * Loads one notification from a remote JSON feed. load starts a FetchTask unless one is still
 * unfinished; the task checks connectivity, fills user-info tokens into the sourceUrl parameter,
 * downloads and parses an array of entries, takes the first non-null one, loads its image and
 * builds a NotificationData. The outcome reaches the NotificationSource.Listener through onSuccess
 * or onFailure.
 */
package com.evririo.magazinesdk.notifications.source;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import com.evririo.magazinesdk.async.Task;
import com.evririo.magazinesdk.synchronization.ConnectivityChecker;
import com.evririo.magazinesdk.synchronization.NoInternetException;
import com.evririo.magazinesdk.utils.AndroidUtils;
import com.evririo.magazinesdk.utils.DebugLog;
import com.evririo.magazinesdk.utils.HttpClientProvider;
import com.evririo.magazinesdk.utils.KeepClass;
import com.evririo.magazinesdk.utils.UserInfoTokenReplacer;

import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

public final class MagazineSource extends NotificationSource implements Task.TaskListener<NotificationSource.NotificationData> {

    /**
     * Last started fetch, kept so load can tell whether one is still running.
     */
    private Task<NotificationSource.NotificationData> loader;

    public MagazineSource(Context context, NotificationSource.Listener listener, Map<String, String> params) {
        super(context, listener, params);
    }

    @Override
    public final void load() {
        // Calls made while a fetch is unfinished are ignored, not queued.
        if (loader == null || loader.isFinished()) {
            // Passing a main-looper handler makes onSuccess and onFailure run on the UI thread.
            loader = new FetchTask().setListener(this, new Handler(Looper.getMainLooper())).executeAsync();
        }
    }

    @Override
    public final void onSuccess(Task<NotificationSource.NotificationData> task) {
        listener.onLoaded(task.result);
    }

    @Override
    public final void onFailure(Task<NotificationSource.NotificationData> task) {
        listener.onError(task.exception);
    }

    private final class FetchTask extends Task<NotificationSource.NotificationData> {

        @Override
        public final NotificationSource.NotificationData doInBackground() throws Exception {
            return fetchNotification();
        }

        private NotificationSource.NotificationData fetchNotification() throws Exception {
            // Fails with NoInternetException before any token work or request when no network is
            // reported.
            if (!new ConnectivityChecker(context).isNetworkAvailable()) {
                throw new NoInternetException("Connection not available");
            }
            final String TAG = "MzSdk:MagazineSource";

            UserInfoTokenReplacer tokenReplacer = new UserInfoTokenReplacer(context);
            DebugLog.info(TAG, "MagazineSource url before param replacement: " + params.get("sourceUrl"));
            // The URL template comes from the params map under sourceUrl and gets per-user token
            // replacement before the request is built.
            String url = tokenReplacer.replaceTokens(params.get("sourceUrl"));
            DebugLog.info(TAG, "MagazineSource url after param replacement: " + url);
            Request request = new Request.Builder().url(url).build();

            // OkHttp's execute is synchronous, so the method waits for the response here.
            Response response = HttpClientProvider.getClient(context).newCall(request).execute();

            com.google.gson.Gson parser = new com.google.gson.Gson();
            MagazineResponseEntity[] entities;
            try {
                // Expects a top-level JSON array; Gson maps each object onto
                // MagazineResponseEntity fields by name.
                entities = parser.fromJson(response.body().charStream(), MagazineResponseEntity[].class);
            } finally {
                // Closes the body whether parsing succeeds or throws.
                response.body().close();
            }
            MagazineResponseEntity entity = null;
            // Stops at the first non-null element; for [null, {...}] the second entry is used.
            for (int i = 0; i < entities.length && entity == null; i++) {
                entity = entities[i];
            }

            if (entity != null) {
                // The image is loaded within the same task, before the data is returned.
                final AndroidUtils.ImageResult image = AndroidUtils.loadNotificationImage(context, entity.getImageUrl());
                // The action link gets the same token replacement as the feed URL.
                String actionUrl = tokenReplacer.replaceTokens(entity.getActionUri());
                return new NotificationSource.NotificationData(entity.getNotificationId(), entity.getTitle(), entity.getDescription(), entity.getCategory(), image.drawable, image.uri, actionUrl);
            } else {
                // Both an empty array and an array of nulls end here as a failure.
                throw new Exception("Response is empty");
            }
        }
    }

    /**
     * One feed entry; Gson fills fields by name, so each field name is the JSON key it reads and
     * renaming one changes the key.
     */
    public class MagazineResponseEntity implements KeepClass {

        private String imgUrl;
        private String actionUri;
        private String title;
        private String description;
        private String category;
        private String notification_id;

            /**
             * Reads the six strings in field order; anything writing the parcel must use the same
             * order.
             */
            private MagazineResponseEntity(Parcel parcel) {
                imgUrl = parcel.readString();
                actionUri = parcel.readString();
                title = parcel.readString();
                description = parcel.readString();
                category = parcel.readString();
                notification_id = parcel.readString();
            }

            public String getImageUrl() {
                return imgUrl;
            }

            /**
             * Same value as getImageUrl; an entry carries one image URL for both.
             */
            public String getIconUrl() {
                return getImageUrl();
            }

            public String getActionUri() {
            return actionUri;
        }

            public String getTitle() {
            return title;
        }

            public String getDescription() {
            return description;
        }

        public String getCategory() {

        return category;

    }

        public String getNotificationId() {
            return notification_id;
        }

    }
}

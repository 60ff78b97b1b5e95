/*
 * Static helpers with no shared state, used by the magazine library. One helper picks the newest
 * last-known location, but only when a location permission is held. Another downloads a remote
 * picture, shrinks it to fit the screen and stores it in ImageCache. It returns the picture as a
 * drawable together with a content URI for the stored copy. The rest format an OkHttp request for
 * logging, or query permission grants, the app version, foreground state, the installer, the
 * device model and the locale.
 */
package com.evririo.magazinesdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Locale;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Various Android utils.
 *
 */
@SuppressWarnings("WeakerAccess")
public final class AndroidUtils {

    /**
     * Searches for the best last known location.
     *
     * @param context Application context
     *
     * @return Returns the last known location or null if no location provider active
     */
    public static Location findLastKnownLocation(final Context context) {

        Location bestLocation = null;
        // Either fine or coarse permission is enough; without both, no LocationManager call is
        // made and null is returned.
        if (hasPermission(context, "android.permission.ACCESS_FINE_LOCATION") || hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION")) {

            final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            // getProviders(true) restricts the search to currently enabled providers.
            final List<String> providers = manager.getProviders(true);
            for (final String provider : providers) {

                final Location lastKnownLocation = manager.getLastKnownLocation(provider);
                // The first provider's fix is always taken, even if null, so a later non-null fix
                // can replace it; after that a fix wins only with a strictly newer timestamp, e.g.
                // gps at 1000 and network at 2000 gives the network fix.
                if (bestLocation == null || (lastKnownLocation != null && lastKnownLocation.getTime() > bestLocation.getTime())) {
                    bestLocation = lastKnownLocation;
                }
            }
        }

        return bestLocation;
    }

    /**
     * Pairs the decoded drawable with the content URI under which the same bitmap was placed in
     * ImageCache.
     */
    public final static class ImageResult
    {
        public BitmapDrawable drawable;
        public Uri uri;

        public ImageResult(final BitmapDrawable drawable, final Uri uri) {
            this.drawable = drawable;
            this.uri = uri;
        }
    }

    /**
     * Loads bitmap for notifications.
     *
     * @param context application context
     * @param pictureUrl remote picture url
     *
     * @return bitmap drawable
     *
     * @throws IOException failed to load picture
     */
    public static ImageResult loadNotificationImage(final Context context, final String pictureUrl) throws IOException {

        // Declared outside the try so the finally block can close the stream and the response body
        // whatever path is taken.
        BufferedInputStream bis = null;
        Response response = null;
        String cacheKey = null;
        Bitmap bitmap = null;
        try
        {
            // try loading from the internet.
            final Request request = new Request.Builder()
                    .url(pictureUrl)
                    .build();

            response = HttpClientProvider.getClient(context).newCall(request).execute();

            // Only a 200 status is decoded; any other status leaves bitmap null and ends in the
            // IOException below.
            if (response.code() == HttpURLConnection.HTTP_OK) {
                bis = new BufferedInputStream(response.body().byteStream());

                bitmap = BitmapFactory.decodeStream(bis);

                // the etag is part of the cache key
                final String etag = response.header("etag");
                // Appending the etag makes a changed picture under the same URL get a new cache
                // entry; with no etag the URL alone is the key.
                cacheKey = pictureUrl + (TextUtils.isEmpty(etag) ? "" : etag);
            }

            // BitmapFactory.decodeStream returns null when the bytes are not a decodable image.
            if (bitmap == null) {

                throw new IOException("Failed to load bitmap - bitmap is empty");
            }

            // scale down images larger than the shorter screen side
            final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            final Display display = wm.getDefaultDisplay();
            final Point displaySize = new Point();
            display.getSize(displaySize);

            // The picture's longest side is compared with the screen's shortest side, e.g. a
            // 1080x1920 screen gives 1080, so a 2160x1440 picture gets factor 2.0 and becomes
            // 1080x720.
            final int screenSize = Math.min(displaySize.x, displaySize.y);
            final int pictureSize = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (pictureSize > screenSize) {
                final float factor = (float) pictureSize / screenSize;
                // Both sides are divided by the same factor, so the aspect ratio is kept up to the
                // truncation of the int casts.
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() / factor), (int) (bitmap.getHeight() / factor), true);
            }

        } catch (final OutOfMemoryError e) {

            // Turned into an IOException so callers handle one failure type; the original error is
            // not attached.
            throw new IOException("Failed to load bitmap - bitmap is too large: OutOfMemoryError");
        } finally {
            if (bis != null) {
                bis.close();
            }
            if (response != null) {
                response.body().close();
            }
        }

        if (bitmap == null) {

            throw new IOException("Failed to load bitmap - bitmap is empty");
        }

        final ImageCache cache = ImageCache.getInstance(context);

        // The id returned by the cache becomes the last path segment of the content URI.
        final String id = cache.cacheBitmap(cacheKey, bitmap);
        final BitmapDrawable resultDrawable = new BitmapDrawable(bitmap);

        // The authority starts with the host app's package name, so the URI resolves to the
        // provider registered under that name in the host app.
        return new ImageResult(resultDrawable, Uri.parse("content://" + context.getPackageName() + ".magazinesdk.NotificationImageProvider" + "/" + id));
    }

    /**
     * Builds a one-line log description of method, URL, headers and body; the body is written into
     * an okio Buffer from a rebuilt request and read as UTF-8. A write failure leaves the text "no
     * body".
     */
    public static String describeRequest(final Request request) {

        String copyBody = "no body";

        try {
            final Request copy = request.newBuilder().build();
            final okio.Buffer buffer = new okio.Buffer();

            if (copy.body() != null) {
                copy.body().writeTo(buffer);
                copyBody = buffer.readUtf8();
            }
        } catch (final IOException ignore) {
            // ignore
        }

        return String.format("REQUEST: method=[%s], url=[%s], headers=[%s], body=[%s]", request.method(), request.url(), request.headers(), copyBody);
    }

    /**
     * Application has permission in AndroidManifest?
     * @param context Context
     * @param permission permission to check
     * @return has permission from manifest
     */
    public static boolean hasPermission(final Context context, final String permission) {

        // checkPermission with this process's own pid and uid reports whether the permission is
        // currently granted to the app.
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    public static String getAppVersionName(final Context context, final String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
        }
        // Reached when no package with that name is installed.
        return "NA";
    }

    public static boolean isAppInForeground(Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses may return null, which is treated as not in the foreground.
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses != null) {
            final String myPackage = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                // Only a process whose name equals the package name counts, i.e. a process running
                // under the default process name.
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(myPackage)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isInstalledFromStore(final Context context) {
        // Starts as true, so any failure of the installer lookup counts as a store install.
        boolean fromStore = true;
        try {
            final String storeName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            // A missing installer or the system package installer counts as not from a store; any
            // other installer name counts as a store.
            fromStore = !(TextUtils.isEmpty(storeName) || "com.google.android.packageinstaller".equals(storeName));
        } catch (final Throwable ignored) {
        }
        return fromStore;
    }

    public static boolean isLgeG3Device() {
        // Compares the lowercased manufacturer and device names with "lge" and "g3".
        return Build.MANUFACTURER.toLowerCase().equals("lge") && Build.DEVICE.toLowerCase().equals("g3");
    }

    public static final boolean objectsEqual(final Object a, final Object b) {
        // Null-safe equality: two nulls are equal, and a null never equals a non-null.
        return a == null ? b == null : a.equals(b);
    }

    public static final Locale getDeviceLocale() {
        final Configuration configuration = Resources.getSystem().getConfiguration();
        final Locale locale;
        // Reads the system-wide configuration, not the app's; from API 24 the first entry of the
        // locale list is used, before that the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = configuration.getLocales().get(0);
        } else {
            locale = configuration.locale;
        }
        return locale;
    }
}

package com.evririo.magazinesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.evririo.magazinesdk.config.ShortcutMasterState;
import com.evririo.magazinesdk.notifications.NotificationsService;
import com.evririo.magazinesdk.prefs.CommonPrefs;
import com.evririo.magazinesdk.prefs.DeviceInfo;
import com.evririo.magazinesdk.reporting.Reporter;
import com.evririo.magazinesdk.synchronization.SyncService;
import com.evririo.magazinesdk.utils.DebugLog;
import com.evririo.magazinesdk.utils.KeepClass;
import com.evririo.silentupgrade.agent.UpgradeChecker;

import java.util.Collections;
import java.util.Map;

/**
 * Process-wide singleton; requests are queued through a main-looper Handler so every task starts
 * on the main thread.
 */
public final class Magazine implements Handler.Callback {

    private static Magazine instance;

    private Handler handler;

    private Context context;

    private Magazine(Context context) {
        // The Handler uses the main looper even when initialize runs on another thread.
        handler = new Handler(context.getMainLooper(), this);
        this.context = context.getApplicationContext();

        NotificationsService.startNotificationsService(this.context);
    }

    public static String getVersion() {
        return "38.1.17";
    }

    /**
     * Initializes Magazine SDK with the given {@code publisherId}, {@code activationKey} and
     * optional URL parameters. The access info is stored when it differs from the saved one,
     * and synchronization is started accordingly.
     *
     * @throws IllegalArgumentException if {@code publisherId} or {@code activationKey} is empty
     */
    public static synchronized void initialize(Context context, String publisherId, String activationKey, MagazineUrlParams.Builder urlParamsBuilder) {
        if (TextUtils.isEmpty(publisherId) || TextUtils.isEmpty(activationKey)) {
            throw new IllegalArgumentException("PartnerId and ActivationKey should not be empty");
        }

        // Repeat calls keep the first instance and only update the stored access info.
        if (instance == null) {
            instance = new Magazine(context);
        }
        boolean mustSync;
        Map<String, String> params = Collections.emptyMap();
        String subPublisherId = "";
        if (urlParamsBuilder != null) {
            params = urlParamsBuilder.urlParams.params;
            // A null builder or base URL counts as empty params and an empty host, so it matches a
            // stored empty sub-publisher.
            subPublisherId = urlParamsBuilder.urlParams.baseUrl == null ? "" : urlParamsBuilder.urlParams.baseUrl;
        }
        // All four must match the saved values to skip a forced sync; any change rewrites them and
        // sets mustSync.
        if (publisherId.equals(DeviceInfo.getInstance(context).getPublisherId()) &&
                activationKey.equals(DeviceInfo.getInstance(context).getActivationKey()) &&
                params.equals(DeviceInfo.getInstance(context).getExtraParams()) &&
                DeviceInfo.getInstance(context).getSubPublisherId().equals(subPublisherId)) {
            mustSync = false;
        } else {
            DeviceInfo deviceInfo = DeviceInfo.getInstance(context);
            deviceInfo.publisherId = publisherId;
            deviceInfo.activationKey = activationKey;
            deviceInfo.subPublisherId = subPublisherId;
            // The activation key is masked in the log.
            DebugLog.info("MzSdk:Sync", "saveAccessInfo " + deviceInfo.publisherId + ":***:" + deviceInfo.subPublisherId);
            deviceInfo.getPreferences().edit().putString("publisher_id", deviceInfo.publisherId)
                    .putString("activation_key", deviceInfo.activationKey)
                    .putString("sub_publisher_id", deviceInfo.subPublisherId).apply();
            DeviceInfo.getInstance(context).saveExtraParams(params);
            mustSync = true;
        }

        // A new process reports the upgrade result too (OnUpgradeReceiver).
        new UpgradeChecker(context).setListener(Reporter.getUpgradeReporter(context));
        SyncService.handleSdkInit(context, publisherId, activationKey, mustSync);
    }

    /**
     * Enables or disables notifications.
     */
    public static synchronized void setNotificationsEnabled(Context context, boolean enabled) {
        // Despite the name this sets the notifications switch, unlike setShortcutEnabled below,
        // which sets the user shortcut flag.
        NotificationsService.setShortcutEnabled(context, enabled);
    }

    /**
     * Requests the magazine web view; the resulting builder is delivered to {@code callback}.
     * @param callback
     * @param openMethod - how the magazine was opened
     */
    public static void requestWebView(final Callback<MagazineWebViewPresenter.Builder> callback, final OpenMethod openMethod) {
        // Throws RuntimeException before initialize has run, so the callback is never called in
        // that case.
        ensureInitialized();

        PendingRequest pendingRequest = new PendingRequest(callback, openMethod);
        Message message = instance.handler.obtainMessage(REQUEST_WEBVIEW, pendingRequest);
        // Posted instead of run inline, so the callback always arrives on the main thread after
        // this call returns.
        message.sendToTarget();
    }

    /**
     * Requests the magazine URL; the resulting {@link MagazineUrl} is delivered to {@code callback}.
     * @param callback
     * @param openMethod - how the magazine was opened
     */
    public static void requestUrl(final Callback<MagazineUrl> callback, final OpenMethod openMethod) {
        ensureInitialized();

        PendingRequest pendingRequest = new PendingRequest(callback, openMethod);
        Message message = instance.handler.obtainMessage(REQUEST_URL, pendingRequest);
        message.sendToTarget();
    }

    /**
     * Requests an intent builder of the magazine Activity; it is delivered to {@code callback}.
     * @param callback
     * @param openMethod - how the magazine was opened
     */
    public static void requestIntent(final Callback<IntentBuilder> callback, final OpenMethod openMethod) {
        ensureInitialized();

        PendingRequest pendingRequest = new PendingRequest(callback, openMethod);
        Message message = instance.handler.obtainMessage(REQUEST_INTENT, pendingRequest);
        message.sendToTarget();
    }

    /**
     * Checks whether Magazine is enabled and activated.
     *
     * @param context context to access preferences manager
     * @return true if the Magazine is enabled
     */
    public static synchronized boolean isEnabled(Context context) {
        ShortcutMasterState state = CommonPrefs.getShortcutMasterState(context);
        return CommonPrefs.isShortcutEnabledByUser(context) && state.enabled;
    }

    /**
     * Private 'REQUEST_URL' constant, see {@code Handler#handleMessage(Message)}
     * implementation for more details.
     */
    private static final int REQUEST_URL = 0x1;

    /**
     * Private 'REQUEST_WEBVIEW' constant, see {@code Handler#handleMessage(Message)}
     * implementation for more details.
     */
    private static final int REQUEST_WEBVIEW = 0x2;

    private static final int REQUEST_INTENT = 0x3;

    private static final class PendingRequest {

        final Callback callback;
        final OpenMethod openMethod;

        PendingRequest(Callback<?> callback, OpenMethod openMethod) {
            this.callback = callback;
            this.openMethod = openMethod;
        }
    }

    /**
     * Synchronized on the class, like initialize, so it sees the instance initialize has set.
     */
    private static synchronized void ensureInitialized() {
        if (instance == null) {
            throw new RuntimeException("Magazine.initialize not called");
        }
    }

    /**
     *  Enabled/disables Magazine shortcut.
     */
    public static synchronized void setShortcutEnabled(Context context, boolean enabled) {
        NotificationsService.setShortcutEnabledByUser(context, enabled);
    }

    /**
     * Main Handler callback implementation.
     *
     * @param message incoming message
     *
     * @return true if message processed, false otherwise
     */
    @Override
    public final boolean handleMessage(Message message) {
        boolean result = false;

        switch (message.what) {
            case REQUEST_URL: {
                result = true;
                final PendingRequest pendingRequest = (PendingRequest) message.obj;
                final UrlOpenTask urlOpenTask = new UrlOpenTask(pendingRequest.callback, context, pendingRequest.openMethod);
                // Order matters: cached data first, then join a running sync, then start one; only
                // when sync is disabled does the request fail.
                if (SyncService.hasSuccessfulSync(context)) {
                    DebugLog.debug("MzSdk:Sync", "Ged data from cache for: REQUEST_URL");
                    urlOpenTask.execute();
                } else if (SyncService.isMainSyncBusy()) {
                    DebugLog.debug("MzSdk:Sync", "Service is busy, register a callback: REQUEST_URL");
                    SyncService.registerCallback(urlOpenTask);
                } else if (SyncService.isSyncEnabled(context)) {
                    DebugLog.debug("MzSdk:Sync", "Run synchronization for: REQUEST_URL");
                    SyncService.requestSyncWithCallback(context, urlOpenTask);
                } else {
                    urlOpenTask.fail(new Exception("SDK sync problem, make sure that server sync is enabled - Magazine.requestSynchronizationEnabled()"));
                }
                break;
            }

            case REQUEST_WEBVIEW: {
                result = true;
                PendingRequest pendingRequest = (PendingRequest) message.obj;
                final WebviewOpenTask webviewOpenTask = new WebviewOpenTask(pendingRequest.callback, context, pendingRequest.openMethod);
                if (SyncService.hasSuccessfulSync(context)) {
                    DebugLog.debug("MzSdk:Sync", "Ged data from cache for: REQUEST_WEBVIEW");
                    webviewOpenTask.execute();
                } else if (SyncService.isMainSyncBusy()) {
                    DebugLog.debug("MzSdk:Sync", "Service is busy, register a callback for: REQUEST_WEBVIEW");
                    SyncService.registerCallback(webviewOpenTask);
                } else if (SyncService.isSyncEnabled(context)) {
                    DebugLog.debug("MzSdk:Sync", "Run synchronization for: REQUEST_WEBVIEW");
                    SyncService.requestSyncWithCallback(context, webviewOpenTask);
                } else {
                    webviewOpenTask.fail(new Exception("SDK sync problem, make sure that server sync is enabled - Magazine.requestSynchronizationEnabled()"));
                }
                break;
            }

            case REQUEST_INTENT: {
                result = true;
                final PendingRequest pendingRequest = (PendingRequest) message.obj;
                final ActivityOpenTask activityOpenTask = new ActivityOpenTask(pendingRequest.callback, context, pendingRequest.openMethod);
                if (SyncService.hasSuccessfulSync(context)) {
                    DebugLog.debug("MzSdk:Sync", "Ged data from cache for: REQUEST_INTENT");
                    activityOpenTask.execute();
                } else if (SyncService.isMainSyncBusy()) {
                    DebugLog.debug("MzSdk:Sync", "Service is busy, register a callback for: REQUEST_INTENT");
                    SyncService.registerCallback(activityOpenTask);
                } else if (SyncService.isSyncEnabled(context)) {
                    DebugLog.debug("MzSdk:Sync", "Run synchronization for: REQUEST_INTENT");
                    SyncService.requestSyncWithCallback(context, activityOpenTask);
                } else {
                    activityOpenTask.fail(new Exception("SDK sync problem, make sure that server sync is enabled - Magazine.requestSynchronizationEnabled()"));
                }
                break;
            }

            default:
                // no-op
        }

        return result;
    }

    /**
     * An interface that represents asynchronous callback.
     *
     * @param <T> the type of the value being returned
     *
     * @see com.evririo.magazinesdk.utils.KeepClass
     *
     */
    public interface Callback<T> extends KeepClass {

        /**
         * Called when a method have finished successfully.
         *
         * @param value the resulting value
         */
        void success(T value);

        /**
         * Called when a method failed.
         *
         * @param exception the exception occurred
         */
        void error(Exception exception);
    }

    public enum OpenMethod implements KeepClass {
        SWIPE ("Swipe"),
        CLICK ("Click");

        OpenMethod(String openMethod) {
            mOpenMethod = openMethod;
        }

        public final String getOpenMethod() {
            return mOpenMethod;
        }
        /**
         * Display label such as "Click", read through getOpenMethod.
         */
        String mOpenMethod;
    }
}

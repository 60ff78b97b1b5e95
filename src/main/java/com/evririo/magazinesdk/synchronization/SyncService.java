/*
 * Runs two periodic jobs from one IntentService: a main sync (SyncTask) and a reporting sync
 * (ReportSender), with their timing kept in a private preferences file. Static entry points call
 * scheduleSync, which either starts the service now or sets a wake-up alarm. onStart, on the main
 * thread, marks in the intent which jobs are due and not busy. onHandleIntent runs those jobs on
 * the worker thread, records success or grows retry intervals, posts results to the workers'
 * handlers, and reschedules for the earlier next due time.
 */
package com.evririo.magazinesdk.synchronization;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.evririo.magazinesdk.Magazine;
import com.evririo.magazinesdk.ResourceIds;
import com.evririo.magazinesdk.async.Task;
import com.evririo.magazinesdk.prefs.CommonPrefs;
import com.evririo.magazinesdk.prefs.DeviceInfo;
import com.evririo.magazinesdk.config.EnvironmentConfig;
import com.evririo.magazinesdk.notifications.NotificationsService;
import com.evririo.magazinesdk.reporting.ReportSender;
import com.evririo.magazinesdk.reporting.Reporter;
import com.evririo.magazinesdk.utils.DebugLog;

public class SyncService extends IntentService
{
	
	/**
	 * The *_SINCE_BOOT keys hold SystemClock.elapsedRealtime readings, and the retry interval is
	 * stored in milliseconds.
	 */
	private static final String SYNC_RETRY_INTERVAL_KEY = "sync_retry_interval";
	private static final String LAST_PERFORMED_SYNC_SINCE_BOOT_KEY = "last_performed_sync_since_boot";
	private static final String LAST_SUCCESSFUL_SYNC_SINCE_BOOT_KEY = "last_syccessfull_sync_since_boot";
	private static final String LAST_SUCCESSFUL_SYNC_UTC_KEY = "last_syccessfull_sync_utc";

    public static final String REPORTING_SYNC_RETRY_INTERVAL_KEY = "reporting_sync_retry_interval";
    public static final String LAST_PERFORMED_REPORTING_SYNC_SINCE_BOOT_KEY = "last_performed_reporting_sync_since_boot";
    public static final String LAST_SUCCESSFUL_REPORTING_SYNC_SINCE_BOOT_KEY = "last_syccessfull_reporting_sync_since_boot";
    private static final String LAST_SUCCESSFUL_REPORTING_SYNC_UTC_KEY = "last_syccessfull_reporting_sync_utc";

    /**
     * A counter read by isSyncEnabled: while it is below NUMBER_OF_RETRIES_AFTER_DISABLE_SYNC,
     * sync stays enabled even with the customization flag off. Each reporting run raises it by
     * one, and a successful run resets it to the cap.
     */
    private static final String CUSTOMIZATION_NUMBER_OF_RETRIES_AFTER_DISABLED = "customization_number_of_retries_after_disabled";

    private static final String CUSTOMIZATION_SYNC_ENABLED = "customization_sync_enabled";

    private static final String ACTION_SYNC = "com.evririo.magazinesdk.action.SYNC";

	public static final String EXTRA_MAIN_SYNC = "com.evririo.magazinesdk.extra.MAIN_SYNC";

    public static final String EXTRA_REPORTING_SYNC = "com.evririo.magazinesdk.extra.REPORTING_SYNC";

    public static final String PREFERENCES = "com.evririo.magazinesdk.SYNCHRONIZATION";

	/**
	 * 300,000 ms. This is the delay before the first sync after boot and the base of the retry
	 * backoff.
	 */
	private static final long DEFAULT_SYNC_RATE = 5 * DateUtils.MINUTE_IN_MILLIS;
	/**
	 * Each failure multiplies the stored retry interval by this. The first failure stores 25
	 * minutes (5 × 5) and the second 125 minutes, unless the job's configured interval is smaller
	 * and caps it.
	 */
	private static final long SYNC_TIME_MULTIPLIER = 5;

    private static final String OLD_AID_KEY = "old_aid_key";

    private static final String EXTRA_FORCE_MAIN_SYNC = "com.evririo.magazinesdk.extra.EXTRA_FORCE_MAIN_SYNC";

    private static final String EXTRA_FORCE_REPORTING_SYNC = "com.evririo.magazinesdk.extra.EXTRA_FORCE_REPORTING_SYNC";

    private static final String LOG_TAG = "Sync";
    private static final int NUMBER_OF_RETRIES_AFTER_DISABLE_SYNC = 50;

    private MainSyncWorker mainSyncWorker;
    private ReportingSyncWorker reportingSyncWorker;

	public SyncService() {
		super("SyncService");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
        mainSyncWorker = new MainSyncWorker(getApplicationContext());
        reportingSyncWorker = new ReportingSyncWorker(getApplicationContext());
    }

	/**
	 * Does nothing while sync is disabled. The PendingIntent always has request code 0 and the
	 * same component and action, so it matches any earlier one and cancel drops a pending alarm.
	 * Extras are not part of that match, and FLAG_UPDATE_CURRENT puts the new force flags into the
	 * intent.
	 */
	private static void scheduleSync(final Context context, final long triggerAtTime, final String action, boolean forceMainSync, boolean forceReportingSync)
	{
		if( !isSyncEnabled(context))
		{
			DebugLog.debug("MzSdk:" + LOG_TAG, "Skipping scheduling sync for action: " + action + " - sync is disabled");
			return;
		}
		
		DebugLog.debug("MzSdk:" + LOG_TAG, "Next Sync for action " + action + " scheduled in " + (triggerAtTime - SystemClock.elapsedRealtime()));
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );
		final Intent intent = new Intent( context, SyncService.class )
                .setAction(action);
        intent.putExtra(EXTRA_FORCE_MAIN_SYNC, forceMainSync);
        intent.putExtra(EXTRA_FORCE_REPORTING_SYNC, forceReportingSync);
		final PendingIntent pending = PendingIntent.getService( context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT );
		alarmManager.cancel( pending );
		// A time that has already been reached starts the service at once instead of setting an
		// alarm in the past. The wake-up alarm counts elapsed time, so wall-clock changes do not
		// shift it.
		if( triggerAtTime <= SystemClock.elapsedRealtime() )
		{
			context.startService( intent );
		}
		else
		{
			alarmManager.set( AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pending );
		}
	}

	/**
	 * Enables or disables the ConnectivityReciever component. The state is written only when it
	 * differs, and DONT_KILL_APP keeps the running process alive.
	 */
	private static void waitForConnectivity(final Context context, boolean isWaiting) 
	{
		DebugLog.debug("MzSdk:" + LOG_TAG, "waitForConnectivity " + (isWaiting ? "started" : "stopped"));
		final ComponentName connectionReciever = new ComponentName( context, ConnectivityReciever.class );
		final int newState = isWaiting ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		final PackageManager pm = context.getPackageManager();
		if( pm.getComponentEnabledSetting( connectionReciever ) != newState )
		{
			pm.setComponentEnabledSetting( connectionReciever, newState, PackageManager.DONT_KILL_APP );
		}
	}

	/**
	 * Elapsed realtime restarts from zero on boot, so the stamps and retry intervals measured
	 * against it are cleared even when sync is disabled; the UTC stamps are kept. The first sync
	 * after boot is then set five minutes out.
	 */
	public static void handleBootComplete(final Context context)
	{
		final SharedPreferences sp = getPreferences( context );
		sp.edit()
			.remove( LAST_PERFORMED_SYNC_SINCE_BOOT_KEY )
            .remove( LAST_PERFORMED_REPORTING_SYNC_SINCE_BOOT_KEY )
			.remove( LAST_SUCCESSFUL_SYNC_SINCE_BOOT_KEY )
            .remove( LAST_SUCCESSFUL_REPORTING_SYNC_SINCE_BOOT_KEY )
			.remove( SYNC_RETRY_INTERVAL_KEY )
            .remove( REPORTING_SYNC_RETRY_INTERVAL_KEY )
            .apply();

		if( !isSyncEnabled(context))
		{
			DebugLog.debug("MzSdk:" + LOG_TAG, "Skipping handling boot complete - sync is disabled");
			return;
		}
		
		DebugLog.debug("MzSdk:" + LOG_TAG, "Handled boot complete");
		scheduleSync( context, SystemClock.elapsedRealtime() + DEFAULT_SYNC_RATE, ACTION_SYNC, false, false );
	}
	
	/**
	 * Starts a sync now when either job has never succeeded (UTC stamp -1), when either is overdue
	 * by wall clock, or when forceSync is set; forceSync also forces the main job in onStart.
	 * Example: envRefresh 60 and a last main success 90 minutes ago gives 5,400,000 > 3,600,000
	 * ms, so a sync starts.
	 */
	public static void handleSdkInit(final Context context, final String mainID, final String subID, final boolean forceSync )
	{
		DebugLog.debug("MzSdk:" + LOG_TAG, "Handled handleSDKInit "
				+ mainID
				+ ":"
				+ subID
				+ ", version: "
				+ Magazine.getVersion());
		final SharedPreferences preferences = getPreferences(context);
		final EnvironmentConfig environmentConfig = EnvironmentConfig.load(context);
		// The wall-clock UTC stamp, since elapsed time does not survive reboots.
		final long lastSuccessfulSyncUtc = preferences.getLong(LAST_SUCCESSFUL_SYNC_UTC_KEY, -1);
		final long syncInterval = environmentConfig.envRefresh * DateUtils.MINUTE_IN_MILLIS;

        final long lastSuccessfulReportSync = preferences.getLong(LAST_SUCCESSFUL_REPORTING_SYNC_UTC_KEY, -1);
        final long reportingSyncInterval = environmentConfig.reportingInterval * DateUtils.MINUTE_IN_MILLIS;
    	if ( lastSuccessfulSyncUtc < 0 || System.currentTimeMillis() > lastSuccessfulSyncUtc + syncInterval
                || lastSuccessfulReportSync < 0 || System.currentTimeMillis() > lastSuccessfulReportSync + reportingSyncInterval || forceSync) {
			// We schedule sync if either it wasn't synced before
			// or it was synced before time that is more then required refresh time
			scheduleSync( context, SystemClock.elapsedRealtime(), ACTION_SYNC, forceSync, false );
		}

        final long sdkCreated = System.currentTimeMillis();
        // Only when no first-init timestamp is recorded yet, the current UTC time is stored and
        // one sdkBlockState event with is_blocked false is sent.
        boolean needToSendReportingEvents = CommonPrefs.getFirstInitTimestamp(context) == -1L;

        if(needToSendReportingEvents){
            final SharedPreferences.Editor editor = CommonPrefs.getPreferences(context).edit();
            editor.putLong("first_init_timestamp_utc_key", sdkCreated);
            editor.apply();

            final Reporter.EventBuilder event = Reporter.newEvent(context, "sdkBlockState");
            event.put("is_blocked", Boolean.FALSE.toString());
            event.send();

        }
	}

    /**
     * Runs on the main thread before the intent is queued. A second intent arriving while one is
     * queued therefore already sees the busy flags. A job goes into the intent only when it is due
     * or forced and not busy. An intent that is null or carries another action returns without
     * calling super, so it is never handled.
     */
    @Override
    public void onStart(Intent intent, int startId) {

        if (intent == null || !ACTION_SYNC.equals(intent.getAction())) {
            DebugLog.debug("MzSdk:" + LOG_TAG, "Intent is empty or action is invalid");
            return;
        }

        // Both are absolute elapsedRealtime times.
        long mainWorkerStartTime = MainSyncWorker.getNextSyncTime(this);
        long reportingWorkerStartTime = ReportingSyncWorker.getNextSyncTime(this);
        boolean forceMainSync = intent.getBooleanExtra(EXTRA_FORCE_MAIN_SYNC, false);

        long currentTime = SystemClock.elapsedRealtime();
        if( (currentTime >= mainWorkerStartTime || forceMainSync) && !MainSyncWorker.isBusy()) {
            intent.putExtra(EXTRA_MAIN_SYNC, true);
            MainSyncWorker.markBusy();
            DebugLog.debug("MzSdk:" + LOG_TAG, "MainSyncWorker: marked as busy");
        }

        boolean forceReportingSync = intent.getBooleanExtra(EXTRA_FORCE_REPORTING_SYNC, false);
        if( (currentTime >= reportingWorkerStartTime || forceReportingSync) && !ReportingSyncWorker.isBusy()) {
            intent.putExtra(EXTRA_REPORTING_SYNC, true);
            ReportingSyncWorker.markBusy();
            DebugLog.debug("MzSdk:" + LOG_TAG, "ReportingSyncWorker: marked as busy");
        }

        // super.onStart queues the intent, with the extras just added, for onHandleIntent on the
        // worker thread.
        super.onStart(intent, startId);
        NotificationsService.startNotificationsService(getApplicationContext());

        DebugLog.debug("MzSdk:" + LOG_TAG, "Service available to perform some work, start the Sync, action: " + intent.getAction());
    }

    /**
     * The callback is registered before scheduling, so it is in the list when the forced sync
     * finishes. If a main sync is already busy, onStart skips the forced one and the callback
     * receives the running sync's result.
     */
    public static void requestSyncWithCallback(final Context context, final BaseMagazineRequest callback) {
        MainSyncWorker.addCallback(callback);
        scheduleSync(context, SystemClock.elapsedRealtime(), ACTION_SYNC, true, false );
    }

    public static void registerCallback(final BaseMagazineRequest callback) {
        MainSyncWorker.addCallback(callback);
    }

    public static boolean isMainSyncBusy() {
        return MainSyncWorker.isBusy();
    }

    private static boolean readSyncEnabled(final Context context) {
		final SharedPreferences pref = getPreferences(context);

		final Resources res = context.getResources();
		final boolean syncEnabledDefault = res.getBoolean(ResourceIds.BoolIds.mz_sdk_synchronization_enabled_def_value);
        return pref.getBoolean(CUSTOMIZATION_SYNC_ENABLED, syncEnabledDefault);
	}
	
	/**
	 * Example: with the flag off and the counter at 48 this returns true. Two more reporting runs
	 * bring the counter to 50 and sync turns off, as it does at once after any successful
	 * reporting run.
	 */
	public static boolean isSyncEnabled(final Context context)
	{
		SharedPreferences preferences = getPreferences(context);
		int numberRet = preferences.getInt(CUSTOMIZATION_NUMBER_OF_RETRIES_AFTER_DISABLED, NUMBER_OF_RETRIES_AFTER_DISABLE_SYNC);
		return readSyncEnabled(context) || (numberRet < NUMBER_OF_RETRIES_AFTER_DISABLE_SYNC);
	}

	/**
	 * A job whose last attempt is newer than its last success has failed, so it is forced. After a
	 * reboot both stamps read -1, nothing is forced, and onStart goes by the due times.
	 */
	public static void onConnectionEstablished(final Context context) {
		waitForConnectivity( context, false );
		DebugLog.debug("MzSdk:" + LOG_TAG, "Connection established - scheduling action: " + ACTION_SYNC);
        SharedPreferences preferences = getPreferences(context);
        boolean isMainSyncFailedDuringOfflineState = preferences.getLong(LAST_PERFORMED_SYNC_SINCE_BOOT_KEY, -1) >
                preferences.getLong(LAST_SUCCESSFUL_SYNC_SINCE_BOOT_KEY, -1);
        boolean isReportingSyncFailedDuringOfflineState = preferences.getLong(LAST_PERFORMED_REPORTING_SYNC_SINCE_BOOT_KEY, -1) >
                preferences.getLong(LAST_SUCCESSFUL_REPORTING_SYNC_SINCE_BOOT_KEY, -1);
        scheduleSync( context, SystemClock.elapsedRealtime(), ACTION_SYNC, isMainSyncFailedDuringOfflineState, isReportingSyncFailedDuringOfflineState );
	}
    /**
     * Runs on the IntentService worker thread, one intent at a time. When the advertising ID
     * differs from the stored one, the new ID is saved, the environment config's suid is cleared,
     * and the main sync runs even without its extra.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        boolean needToForceSync = false;

        final DeviceInfo deviceInfo = DeviceInfo.getInstance(this);
        final SharedPreferences preferences = deviceInfo.getPreferences();
        final String oldAid = preferences.getString(OLD_AID_KEY, "");
        final String aid = deviceInfo.getAdvertisingId();
        boolean aidChaged = !oldAid.equals(aid);
        if(aidChaged){
            preferences.edit().putString(OLD_AID_KEY, aid).apply();
            needToForceSync = true;
        }

        if(needToForceSync){
            final EnvironmentConfig environmentConfig = EnvironmentConfig.load(this);
            environmentConfig.suid = "";
            environmentConfig.save(this);
            DebugLog.debug("MzSdk:" + LOG_TAG, "Aid changed - force sync with customization will be triggered");
        }

        if( (intent.hasExtra(SyncService.EXTRA_MAIN_SYNC) && intent.getBooleanExtra(SyncService.EXTRA_MAIN_SYNC, false)) || aidChaged) {
            final MainSyncWorker worker = mainSyncWorker;
            DebugLog.debug("MzSdk:" + LOG_TAG, "MainSyncWorker: Sync started");

            boolean isSuccessful = false;
            Exception executionFailure = null;
            final SharedPreferences syncPreferences = getPreferences(worker.context);
            // The attempt time is taken before the work, so a failure still records when it was
            // tried; on success it is replaced by the finish time.
            long syncTimeSinceBoot = SystemClock.elapsedRealtime();
            try {
                if (!ConnectivityChecker.create(worker.context).isNetworkAvailable()) {
                    DebugLog.debug("MzSdk:" + LOG_TAG, "MainSyncWorker: No internet connection, task is not even started");
                    throw new NoInternetException("MainSyncWorker: No internet connection.");
                }
                final SyncTask syncTask = new SyncTask(worker.context);
                syncTask.executeNow();

                // A failed task is blamed on connectivity only if the network is gone afterwards.
                // That case waits for a connection instead of backing off.
                if (syncTask.status == Task.TaskState.FAILED) {
                    if (!ConnectivityChecker.create(worker.context).isNetworkAvailable()) {
                        // no internet connection
                        DebugLog.debug("MzSdk:" + LOG_TAG, "MainSyncWorker: Task was failed because connection was lost");
                        throw new NoInternetException("No internet connection.");
                    }
                    DebugLog.error("MzSdk:" + LOG_TAG, "MainSyncWorker: Task was failed because of unexpected problem", syncTask.exception);
                    // Rethrowing sends this failure to the generic catch below, which grows the
                    // retry interval.
                    throw syncTask.exception;
                }
                syncTimeSinceBoot = SystemClock.elapsedRealtime();
                // Removing the retry interval makes getNextSyncTime fall back to the full
                // envRefresh interval.
                syncPreferences.edit()
                        .remove(SYNC_RETRY_INTERVAL_KEY)
                        .putLong(LAST_SUCCESSFUL_SYNC_UTC_KEY, System.currentTimeMillis())
                        .putLong(LAST_SUCCESSFUL_SYNC_SINCE_BOOT_KEY, syncTimeSinceBoot)
                        .apply();

                isSuccessful = true;
                DebugLog.debug("MzSdk:" + LOG_TAG, "MainSyncWorker: Sync was successful");
            } catch (NoInternetException e) {
                executionFailure = e;
                // The retry interval is left as it is, and the receiver component is enabled to
                // wait for a connection.
                waitForConnectivityIfEnabled(worker.context);
            } catch (Exception e) {
                executionFailure = e;
                final long envRefreshInterval = EnvironmentConfig.load(worker.context).envRefresh * DateUtils.MINUTE_IN_MILLIS;
                // Example: with nothing stored this is 300,000 × 5 = 1,500,000 ms. With envRefresh
                // 20 (1,200,000 ms) the min stores 1,200,000.
                final long retryInterval = syncPreferences.getLong(SYNC_RETRY_INTERVAL_KEY, DEFAULT_SYNC_RATE) * SYNC_TIME_MULTIPLIER;
                syncPreferences.edit()
                        .putLong(SYNC_RETRY_INTERVAL_KEY, Math.min(retryInterval, envRefreshInterval))
                        .apply();
            }
            // Written on both paths, so a last-performed stamp newer than the last success marks a
            // failed attempt for onConnectionEstablished.
            syncPreferences.edit().putLong(LAST_PERFORMED_SYNC_SINCE_BOOT_KEY, syncTimeSinceBoot).apply();
            // Message 1 or 2 is handled on the worker's handler thread, where callbacks run and
            // the busy flag is cleared. executionFailure is null only on success.
            worker.handler.obtainMessage(isSuccessful ? 1 : 2, executionFailure).sendToTarget();
        }

        if(intent.hasExtra(SyncService.EXTRA_REPORTING_SYNC) && intent.getBooleanExtra(SyncService.EXTRA_REPORTING_SYNC, false)) {
            final ReportingSyncWorker worker = reportingSyncWorker;
            DebugLog.debug("MzSdk:" + LOG_TAG, "ReportingSyncWorker: Sync started");

            final SharedPreferences syncPreferences = getPreferences(worker.context);
            long syncSinceBoot = SystemClock.elapsedRealtime();
            try {
                if (!ConnectivityChecker.create(worker.context).isNetworkAvailable()) {
                    DebugLog.debug("MzSdk:" + LOG_TAG, "ReportingSyncWorker: No internet connection, task is not even started");
                    throw new NoInternetException("ReportingSyncWorker: No internet connection.");
                }
                final ReportSender reportSender = new ReportSender(worker.context);
                reportSender.executeNow();
                if (reportSender.status == Task.TaskState.FAILED) {
                    if (!ConnectivityChecker.create(worker.context).isNetworkAvailable()) {
                        // no internet connection
                        DebugLog.debug("MzSdk:" + LOG_TAG, "ReportingSyncWorker: Task was failed because connection was lost");
                        throw new NoInternetException("ReportingSyncWorker: No internet connection.");
                    }
                    DebugLog.debug("MzSdk:" + LOG_TAG, "ReportingSyncWorker: Task was failed because of unexpected problem");
                    throw reportSender.exception;
                }
                syncSinceBoot = SystemClock.elapsedRealtime();
                syncPreferences.edit()
                        .remove(REPORTING_SYNC_RETRY_INTERVAL_KEY)
                        .putLong(LAST_SUCCESSFUL_REPORTING_SYNC_UTC_KEY, System.currentTimeMillis())
                        .putLong(LAST_SUCCESSFUL_REPORTING_SYNC_SINCE_BOOT_KEY, syncSinceBoot)
                        .putInt(CUSTOMIZATION_NUMBER_OF_RETRIES_AFTER_DISABLED, NUMBER_OF_RETRIES_AFTER_DISABLE_SYNC)
                        .apply();

                DebugLog.debug("MzSdk:" + LOG_TAG, "ReportingSyncWorker: Sync was successful");
            } catch (NoInternetException e) {
                waitForConnectivityIfEnabled(worker.context);
            } catch (Exception e) {
                final long reportingInterval = EnvironmentConfig.load(worker.context).reportingInterval * DateUtils.MINUTE_IN_MILLIS;
                final long retryInterval = syncPreferences.getLong(REPORTING_SYNC_RETRY_INTERVAL_KEY, DEFAULT_SYNC_RATE) * SYNC_TIME_MULTIPLIER;
                syncPreferences.edit()
                        .putLong(REPORTING_SYNC_RETRY_INTERVAL_KEY, Math.min(retryInterval, reportingInterval))
                        .apply();
            }

            syncPreferences.edit().putLong(LAST_PERFORMED_REPORTING_SYNC_SINCE_BOOT_KEY, syncSinceBoot).apply();

            // Each reporting run below the cap counts as one retry, so with the flag off, sync
            // stops after the remaining runs.
            int numberRet = syncPreferences.getInt(CUSTOMIZATION_NUMBER_OF_RETRIES_AFTER_DISABLED, NUMBER_OF_RETRIES_AFTER_DISABLE_SYNC);
            if(numberRet < NUMBER_OF_RETRIES_AFTER_DISABLE_SYNC){
                DebugLog.debug("MzSdk:" + LOG_TAG, "Reporting sync after disable, retry number: " + numberRet);
                syncPreferences.edit().putInt(CUSTOMIZATION_NUMBER_OF_RETRIES_AFTER_DISABLED, ++numberRet).apply();
            }

            // The reporting worker always receives message 1, whether the run succeeded or failed.
            worker.handler.obtainMessage(1).sendToTarget();
        }

        long nextMainSyncTime = MainSyncWorker.getNextSyncTime(this);
        long nextReportingSyncTime = ReportingSyncWorker.getNextSyncTime(this);
        // The single alarm goes to whichever job is due first. Example: main at +60 min and
        // reporting at +25 min gives +25 min, and onStart then runs only the job that is due.
        long nextSyncTime = Math.min(nextMainSyncTime, nextReportingSyncTime);
        scheduleSync(this, nextSyncTime, ACTION_SYNC, false, false );
    }

    /**
     * One private file holds every timing stamp and retry interval for both jobs, plus the enable
     * flag and the retry counter.
     */
    static SharedPreferences getPreferences(final Context context) {
		return context.getSharedPreferences( PREFERENCES, MODE_PRIVATE );
	}

    public static boolean hasSuccessfulSync(final Context context) {
        return MainSyncWorker.hasSuccessfulSync(context);
    }

	/**
	 * Waiting is skipped while sync is disabled, so the receiver is not left enabled for a
	 * disabled SDK.
	 */
	private static void waitForConnectivityIfEnabled(final Context context)
	{
		if( !isSyncEnabled(context))
		{
			DebugLog.debug("MzSdk:" + LOG_TAG, "Skipping waiting for connectivity - sync is disabled");
			return;
		}

		waitForConnectivity( context, true );
	}
}

package com.evririo.magazine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Bundle;
import android.os.Process;

import com.evririo.magazinesdk.async.TaskExecutor;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The app as a new process starts it: Robolectric runs every test in one JVM, so the SDK's
 * process-wide singletons and flags left by the previous test are cleared before
 * {@link MagazineApp#onCreate()} runs. As Android does, it ranks the process foreground only while
 * one of its activities is resumed (Robolectric ranks it foreground throughout).
 */
public class FreshProcessApp extends MagazineApp {

    private static final String[][] PROCESS_STATE = {
            {"com.evririo.magazinesdk.Magazine", "instance"},
            {"com.evririo.magazinesdk.reporting.EventCache", "instance"},
            {"com.evririo.magazinesdk.reporting.Reporter", "instance"},
            {"com.evririo.magazinesdk.prefs.CustomizationPrefs", "instance"},
            {"com.evririo.magazinesdk.prefs.CommonPrefs", "instance"},
            {"com.evririo.magazinesdk.prefs.DeviceInfo", "instance"},
            {"com.evririo.magazinesdk.notifications.NotificationsService", "lifecycleTracker"},
            {"com.evririo.magazinesdk.notifications.NotificationsService", "interstitialManager"},
            {"com.evririo.magazinesdk.notifications.NotificationDatabase", "instance"},
            {"com.evririo.magazinesdk.interstitials.InterstitialStore", "instance"},
            {"com.evririo.magazinesdk.utils.ImageCache", "instance"},
            {"com.evririo.magazinesdk.utils.HttpClientProvider", "client"},
            {"com.evririo.magazinesdk.utils.HttpClientProvider", "cookieJar"},
            {"com.evririo.silentupgrade.agent.UpgradeTracker", "reporter"},
            {"com.evririo.magazinesdk.synchronization.MainSyncWorker", "callbacks"},
            {"com.evririo.magazinesdk.synchronization.MainSyncWorker", "busy"},
            {"com.evririo.magazinesdk.synchronization.ReportingSyncWorker", "busy"},
            {"com.evririo.silentupgrade.agent.UpgradeService", "isUpgradeRunning"},
    };

    @Override
    public void onCreate() {
        AndroidHost.reset();
        try {
            for (String[] entry : PROCESS_STATE) {
                Field field = Class.forName(entry[0]).getDeclaredField(entry[1]);
                field.setAccessible(true);
                Object value = field.get(null);
                if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (value instanceof AtomicBoolean) {
                    ((AtomicBoolean) value).set(false);
                } else {
                    field.set(null, null);
                }
            }
            // And its task pool: a task of the last test may wait for its listener on a main looper
            // that Robolectric has since reset, holding a pool thread for good. The old pool stays
            // for the old process's tasks.
            Field pool = TaskExecutor.class.getDeclaredField("service");
            pool.setAccessible(true);
            ThreadPoolExecutor old = (ThreadPoolExecutor) pool.get(TaskExecutor.POOL);
            pool.set(TaskExecutor.POOL, new ThreadPoolExecutor(old.getCorePoolSize(), old.getMaximumPoolSize(),
                    old.getKeepAliveTime(TimeUnit.SECONDS), TimeUnit.SECONDS, new LinkedBlockingQueue<>(128)));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

            @Override
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
        super.onCreate();
    }

    private void setImportance(int importance) {
        ActivityManager.RunningAppProcessInfo process =
                new ActivityManager.RunningAppProcessInfo(getPackageName(), Process.myPid(), null);
        process.importance = importance;
        shadowOf(getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }
}

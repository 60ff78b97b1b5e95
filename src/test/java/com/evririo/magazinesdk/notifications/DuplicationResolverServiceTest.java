/*
 * Checks when NotificationsService takes its shortcut down. In the first test the user switches it
 * off: Magazine.setShortcutEnabled stores a disabled master state with the time of the change and
 * removes the window. In the second, fake packages that declare a service with
 * NotificationsService's class name are installed into Robolectric's package manager. The stored
 * duplication priority then decides whether this app blocks itself, records the winning package in
 * common prefs and removes the window. At priority 0 the earlier install wins and the package name
 * breaks a tie, -1 yields to the other host, and 1 keeps this host in charge.
 */
package com.evririo.magazinesdk.notifications;

import static com.evririo.magazinesdk.notifications.ShortcutManagerTest.showShortcut;
import static com.evririo.magazinesdk.notifications.ShortcutManagerTest.windowAdded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;

import com.evririo.magazine.AndroidHost;
import com.evririo.magazine.StubServer;
import com.evririo.magazinesdk.Magazine;
import com.evririo.magazinesdk.config.ShortcutMasterState;
import com.evririo.magazinesdk.prefs.CommonPrefs;
import com.evririo.magazinesdk.prefs.CustomizationPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DuplicationResolverServiceTest {

    @Test
    public void userTurningTheShortcutOffKeepsTheMasterStateAndRemovesIt() throws Exception {
        try (StubServer server = StubServer.start(StubServer.SAMPLE_DATA)) {
            ShortcutManager manager = showShortcut();
            NotificationsService service = AndroidHost.service(NotificationsService.class);
            assertNotNull(service.controller);
            // The static interstitial manager being set shows that the service had fully started
            // before it is switched off.
            Field interstitials = NotificationsService.class.getDeclaredField("interstitialManager");
            interstitials.setAccessible(true);
            assertNotNull(interstitials.get(null));
            assertTrue(windowAdded(manager));

            // The time is taken before the switch, so the stored timestamp must fall between it
            // and the time read after the change.
            long before = System.currentTimeMillis();
            Magazine.setShortcutEnabled(AndroidHost.app(), false);
            // Lets the service handle the change before the stored state and the window are
            // checked.
            AndroidHost.runFor(100);
            ShortcutMasterState state = CommonPrefs.getShortcutMasterState(AndroidHost.app());
            assertFalse(state.enabled);
            assertTrue(state.timestamp >= before && state.timestamp <= System.currentTimeMillis());
            assertFalse(windowAdded(manager));
            assertFalse(Magazine.isEnabled(AndroidHost.app()));
        }
    }

    @Test
    public void anotherHostOfTheSdkBlocksTheShortcutByPriorityAndInstallOrder() throws Exception {
        try (StubServer server = StubServer.start(StubServer.SAMPLE_DATA)) {
            ShortcutManager manager = showShortcut();
            NotificationsService service = AndroidHost.service(NotificationsService.class);
            // The host app alone on the device.
            assertFalse(service.blocked);
            assertNull(CommonPrefs.getPreferences(service).getString("sdk_duplication_blocker_package_key", null));

            // A host installed later yields at the default priority 0 and wins at a negative one.
            installHost("com.zz.later", System.currentTimeMillis() + 60000);
            setPriority(0);
            assertFalse(service.blocked);
            assertTrue(windowAdded(manager));
            setPriority(-1);
            assertTrue(service.blocked);
            assertEquals("com.zz.later",
                    CommonPrefs.getPreferences(service).getString("sdk_duplication_blocker_package_key", null));
            assertFalse(windowAdded(manager));
            // A positive priority keeps this host in charge.
            setPriority(1);
            assertFalse(service.blocked);

            // At 0, of two hosts installed at the same time the package name decides.
            long ownInstall = service.getPackageManager().getPackageInfo(service.getPackageName(), 0).firstInstallTime;
            installHost("com.aa.same", ownInstall);
            setPriority(0);
            assertTrue(service.blocked);
            assertEquals("com.aa.same",
                    CommonPrefs.getPreferences(service).getString("sdk_duplication_blocker_package_key", null));
        }
    }

    /**
     * Adds a package whose only service has NotificationsService's class name, so it appears to
     * the package manager as another host of the SDK with the given install time.
     */
    private static void installHost(String packageName, long firstInstallTime) {
        ServiceInfo serviceInfo = new ServiceInfo();
        serviceInfo.name = NotificationsService.class.getName();
        serviceInfo.packageName = packageName;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.firstInstallTime = firstInstallTime;
        info.services = new ServiceInfo[] {serviceInfo};
        shadowOf(AndroidHost.app().getPackageManager()).installPackage(info);
    }

    /** As the server's configuration setting stores it with a sync. */
    private static void setPriority(int priority) {
        // Writes the priority directly into the customization prefs and then runs the app for 50
        // ms, so the service can decide again before the test asserts.
        CustomizationPrefs.getPreferences(AndroidHost.app()).edit().putInt("sdk_duplication_priority_key", priority).apply();
        AndroidHost.runFor(50);
    }
}

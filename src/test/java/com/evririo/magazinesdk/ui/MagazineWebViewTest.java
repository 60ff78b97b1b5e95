/*
 * Tests how MagazineActivity hosts its WebView through an ActivityController under Robolectric.
 * The first test checks that activity pause and resume reach the page's WebView and a popup
 * WebView shown in a dialog. It also checks that back in the popup goes one page back, that a
 * download lands in DownloadManager under its URL's name, and that the two JavaScript bridges act
 * on the main thread and send state broadcasts. The second test starts with no server, waits for
 * the refresh panel, and checks that its button loads the page once a server is up.
 */
package com.evririo.magazinesdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.evririo.magazine.AndroidHost;
import com.evririo.magazine.MagazineActivity;
import com.evririo.magazine.R;
import com.evririo.magazine.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MagazineWebViewTest {

    @Test
    public void webViewFollowsTheActivityAndThePageReachesTheHost() throws Exception {
        try (StubServer server = StubServer.start(StubServer.SAMPLE_DATA)) {
            // Only create and start run here, so the test can check that the first resume reaches
            // the WebView.
            ActivityController<MagazineActivity> controller = Robolectric.buildActivity(MagazineActivity.class).create().start();
            MagazineActivity activity = controller.get();
            // The WebView appears only after the content has loaded from the server.
            AndroidHost.runUntil(() -> activity.findViewById(R.id.mz_sdk_webview) != null, 20000);
            WebView web = activity.findViewById(R.id.mz_sdk_webview);
            controller.resume();
            assertTrue(shadowOf(web).wasOnResumeCalled());
            assertFalse(shadowOf(web).wasOnPauseCalled());
            controller.pause();
            assertTrue(shadowOf(web).wasOnPauseCalled());
            controller.resume();

            // A page's popup window shows in a dialog and follows the activity too.
            MagazineWebView page = (MagazineWebView) web.getParent().getParent().getParent();
            // The popup is built on the same host as the page.
            MagazineWebView popup = new MagazineWebView(page.host);
            ((InterstitialWebView) page).showWebViewDialog(popup);
            // Idling the main looper runs the fragment transaction that shows the dialog.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shadowOf(popup.webView).wasOnResumeCalled());
            assertFalse(shadowOf(popup.webView).wasOnPauseCalled());
            controller.pause();
            assertTrue(shadowOf(popup.webView).wasOnPauseCalled());
            controller.resume();
            // Back in the popup goes one page back.
            for (String path : new String[] {"/a", "/b", "/c"}) {
                // After these three entries the popup's history ends at /c.
                shadowOf(popup.webView).pushEntryToHistory(StubServer.BASE + path);
            }
            // The dialog is found through the fragment tag that showWebViewDialog uses.
            Dialog dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("com.evririo.magazinesdk.WebViewWindowDialog")).getDialog();
            // A full key press, down followed by up, is dispatched to the dialog.
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            // One step back from /c is /b, and the dialog stays open because the popup still had
            // history to go back to.
            assertEquals(StubServer.BASE + "/b", popup.webView.getUrl());
            assertTrue(dialog.isShowing());

            // A download the page starts is saved under its own name in Downloads.
            shadowOf(web).getDownloadListener().onDownloadStart(StubServer.BASE + "/files/issue.pdf", "", "", "application/pdf", 10);
            DownloadManager downloads = activity.getSystemService(DownloadManager.class);
            Uri saved = shadowOf(shadowOf(downloads).getRequest(0)).getDestination();
            assertEquals("issue.pdf", saved.getLastPathSegment());

            View splash = activity.findViewById(R.id.panelSplash);
            assertEquals(View.VISIBLE, splash.getVisibility());
            MagazineSdkEventsBridge events = (MagazineSdkEventsBridge) shadowOf(web).getJavascriptInterface("MagazineSdkEventsBridge");
            // The page calls the bridge on the WebView's own thread.
            Thread bridge = new Thread(events::onInitFeedsLoaded);
            bridge.start();
            bridge.join();
            // The splash is still visible, so the bridge posted the change rather than making it
            // directly.
            assertEquals("views change only on the main thread", View.VISIBLE, splash.getVisibility());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.GONE, splash.getVisibility());

            MagazineSettingsBridge settings = (MagazineSettingsBridge) shadowOf(web).getJavascriptInterface("MagazineSettings");
            assertTrue(settings.isShortcutEnabled());
            settings.setShortcutEnabled(false);
            settings.setNotificationsEnabled(false);
            // This gives the setting writes and their broadcasts 100 ms to happen.
            AndroidHost.runFor(100);
            assertFalse(settings.isShortcutEnabled());
            assertFalse(settings.isNotificationEnabled());
            List<Intent> sent = shadowOf(AndroidHost.app()).getBroadcastIntents();
            // The second-to-last broadcast is the shortcut state; the extra defaults to true here,
            // so a missing extra would fail the next check.
            assertEquals("com.evririo.magazinesdk.shortcut.MAGAZINE_SHORTCUT_STATE_ACTION", sent.get(sent.size() - 2).getAction());
            assertFalse(sent.get(sent.size() - 2).getBooleanExtra("com.evririo.magazinesdk.shortcut.EXTRA_MAGAZINE_SHORTCUT_ENABLED", true));
            assertEquals("com.evririo.magazinesdk.notifications.ACTION_MAGAZINE_NOTIFICATIONS_STATE", sent.get(sent.size() - 1).getAction());
        }
    }

    @Test
    public void refreshPanelShowsWhenTheServerIsDownAndItsButtonRetries() throws Exception {
        // setup runs create, start and resume with no server listening, so loading fails.
        MagazineActivity activity = Robolectric.buildActivity(MagazineActivity.class).setup().get();
        View refresh = activity.findViewById(R.id.panelRefresh);
        AndroidHost.runUntil(() -> refresh.getVisibility() == View.VISIBLE, 20000);
        // The server is started only after the refresh panel shows, so that the click has
        // something to reach.
        try (StubServer server = StubServer.start(StubServer.SAMPLE_DATA)) {
            refresh.findViewById(R.id.mz_sdk_refresh_button).performClick();
            AndroidHost.runUntil(() -> activity.findViewById(R.id.mz_sdk_webview) != null, 20000);
            assertEquals(View.GONE, refresh.getVisibility());
        }
    }
}

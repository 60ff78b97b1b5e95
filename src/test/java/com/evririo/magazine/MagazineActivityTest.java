package com.evririo.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MagazineActivityTest {

    @Test
    public void startShowsTheMagazineFromTheServer() throws Exception {
        try (StubServer server = StubServer.start(StubServer.SAMPLE_DATA)) {
            ActivityController<MagazineActivity> controller = Robolectric.buildActivity(MagazineActivity.class).setup();
            MagazineActivity activity = controller.get();
            AndroidHost.runUntil(() -> activity.findViewById(R.id.mz_sdk_webview) != null, 20000);
            WebView web = activity.findViewById(R.id.mz_sdk_webview);
            AndroidHost.runUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 5000);
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url, url.startsWith(StubServer.BASE + "/magazine/"));
            assertTrue(url, !url.contains("CT_INTERNAL_PUBLISHER_ID"));
            assertEquals(View.GONE, activity.findViewById(R.id.panelRefresh).getVisibility());
        }
    }
}

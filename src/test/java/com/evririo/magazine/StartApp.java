package com.evririo.magazine;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The app's start, with Robolectric as its host (README: "Start the app"; not part of the test
 * run): MagazineApp is created from the manifest, MagazineActivity is launched and resumed, and
 * the host runs until the magazine or the refresh panel is shown. It prints what the screen shows
 * and writes the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MagazineApp.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        MagazineActivity activity = Robolectric.buildActivity(MagazineActivity.class).setup().get();
        View refresh = activity.findViewById(R.id.panelRefresh);
        AndroidHost.runUntil(() -> activity.findViewById(R.id.mz_sdk_webview) != null
                || refresh.getVisibility() == View.VISIBLE, 60000);
        // The splash's own timer runs out on a device while the page loads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));

        System.out.println("splash panel:  " + visibility(activity.findViewById(R.id.panelSplash)));
        System.out.println("content panel: " + visibility(activity.findViewById(R.id.panelContent)));
        System.out.println("refresh panel: " + visibility(refresh));
        WebView web = activity.findViewById(R.id.mz_sdk_webview);
        if (web != null) {
            AndroidHost.runUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 10000);
            System.out.println("magazine URL:  " + shadowOf(web).getLastLoadedUrl());
        }

        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen:        target/screen.png (" + window.getWidth() + "x" + window.getHeight() + ")");
    }

    private static String visibility(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}

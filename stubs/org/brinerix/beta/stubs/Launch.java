/*
 * The start: starts the game servers' stand-in, runs MainActivity in Robolectric as the device's
 * host would, does the WebView's part of the first page load, saves a picture of the window to target/launch.png and prints the loaded
 * URL and the texts on screen. Not a test: run it with -Dtest=Launch (see README).
 */
package org.brinerix.beta.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.brinerix.beta.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Waits until MainActivity shows its WebView or a dialog. Only with a WebView does it fetch the
 * loaded URL, report the page finished and send a login message. It then draws the window and
 * prints the visible texts, dialog first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        try (GameServer server = GameServer.start(new File("stubs/content"))) { run(); }
    }

    private static void run() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PageEngine.settle(() -> PageEngine.web(activity) != null || ShadowDialog.getLatestDialog() != null);
        WebView web = PageEngine.web(activity);
        if (web != null) {
            String url = shadowOf(web).getLastLoadedUrl();
            System.out.println("Loaded URL: " + url);
            System.out.println("Page answer: " + PageEngine.get(web, url).getStatusCode());
            PageEngine.finish(web, url);
            PageEngine.send(web, "{\"msg\":\"login\"}");
            PageEngine.settle(() -> true);
        }
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/launch.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screenshot: target/launch.png");
        if (ShadowDialog.getLatestDialog() != null) print(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        print(window);
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) System.out.println("[" + ((EditText) view).getHint() + "] " + ((EditText) view).getText());
        else if (view instanceof TextView) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}

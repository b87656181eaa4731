/*
 * Robolectric tests that start MainActivity, wait for its WebView, and then check three things:
 * the page it loads, the dialog shown when content cannot be prepared, and the answers its
 * WebViewClient and service-worker client give. Each test builds the activity with setup(), then
 * uses PageEngine to idle the main looper until a condition holds and to send requests through the
 * client the app set.
 */
package org.brinerix.beta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.brinerix.beta.stubs.PageEngine;
import org.brinerix.beta.stubs.ShadowServiceWorkerController;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    /**
     * The page the WebView must load first; requesting it also returns the page text that the
     * third test inspects.
     */
    static final String PAGE = "https://game-host.example/monster_foreign/monster_foreign_en_xwlw_531_android_b.html";
    static final String IMAGE = "https://game-host.example/monster_foreign/resource/assets/gameui/29_arena/bg_arena_0004";

    /**
     * Idles the main looper until the decor view holds a WebView. It throws AssertionError after
     * twenty seconds, so a start that never finishes fails here instead of returning null.
     */
    static WebView started(MainActivity activity) throws Exception {
        PageEngine.settle(() -> PageEngine.web(activity) != null);
        return PageEngine.web(activity);
    }

    /**
     * Reads a field declared on owner's own class by reflection; getDeclaredField skips
     * superclasses, so an inherited field throws NoSuchFieldException.
     */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    static byte[] body(WebResourceResponse response) throws Exception {
        try (InputStream in = response.getData()) { return in.readAllBytes(); }
    }

    @Test
    public void startReachesTheGameFrameLoadingThePage() throws Exception {
        WebView web = started(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void missingContentDirectoryEndsInDialogWhoseRetryStartsOver() throws Exception {
        // A plain file now occupies the verified-content name, so the start is expected to end in
        // the error dialog with no WebView; assertTrue confirms the file did not already exist.
        File blocker = new File(RuntimeEnvironment.getApplication().getFilesDir(), "verified-content");
        assertTrue(blocker.createNewFile());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PageEngine.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Recursos do beta", shadowOf(dialog).getTitle().toString());
        assertNull(PageEngine.web(activity));
        // The blocker is removed before the positive button is pressed, so the retry is expected
        // to reach a WebView.
        assertTrue(blocker.delete());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(started(activity));
    }

    @Test
    public void requestsAreAnsweredFromTheEntryAssetsAndTheStore() throws Exception {
        WebView web = started(Robolectric.buildActivity(MainActivity.class).setup().get());
        byte[] background;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("entry/login-background.png")) { background = in.readAllBytes(); }
        assertArrayEquals(background, body(PageEngine.get(web, "https://game-host.example" + EntryAssets.BACKGROUND)));
        byte[] logo = body(PageEngine.get(web, "https://game-host.example" + EntryAssets.LOGO));
        // A PNG file begins with one byte and then the ASCII letters PNG, so bytes 1 to 3 check
        // the logo's format without fixing its content.
        assertEquals("PNG", new String(logo, 1, 3, StandardCharsets.US_ASCII));

        String page = new String(body(PageEngine.get(web, PAGE)), StandardCharsets.UTF_8);
        // The served page has its backgrounds and logo pointed at the local/android-entry/v2
        // paths.
        assertTrue(page.contains("loadBg : \"local/android-entry/v2/login-background.png\", loginBg : \"local/android-entry/v2/login-background.png\""));
        assertTrue(page.contains("logo: \"local/android-entry/v2/logo.png\""));

        WebResourceResponse image = PageEngine.get(web, IMAGE + ".png");
        assertEquals("image/png", image.getMimeType());
        // The suffixed name must give the same bytes as the plain .png name.
        assertArrayEquals(body(image), body(PageEngine.get(web, IMAGE + "_eea612a0.png")));
        // Unknown paths on the game host get 404 and any other host gets 403. The entry page gets
        // null, which leaves that load to the WebView.
        assertEquals(404, PageEngine.get(web, "https://game-host.example/monster_foreign/none.png").getStatusCode());
        assertEquals(403, PageEngine.get(web, "https://other.example/monster_foreign/none.png").getStatusCode());
        assertNull(PageEngine.get(web, "https://game-host.example/app/entry_en_android.html"));

        // A POST to the page is expected to get null, yet a POST to another host still gets 403.
        // The service-worker client answers the image with 200.
        assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, PageEngine.request(PAGE, "POST", false)));
        assertEquals(200, ShadowServiceWorkerController.client().shouldInterceptRequest(PageEngine.request(IMAGE + ".png", "GET", false)).getStatusCode());
        assertEquals(403, shadowOf(web).getWebViewClient().shouldInterceptRequest(web,
            PageEngine.request("https://other.example/api", "POST", false)).getStatusCode());
    }
}

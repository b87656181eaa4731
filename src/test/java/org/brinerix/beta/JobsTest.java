/*
 * Checks how the activity reacts around the running game: JSON messages from the page toggle the
 * account bubble, show toasts and log out; the back menu continues, reloads, switches session,
 * exits or diagnoses; load errors open a connection dialog; memory trim empties an image cache;
 * and the system bars stay hidden. Each test starts the activity through setup and
 * StartTest.started, which hands back the game WebView, and injects page messages with
 * PageEngine.send. Dialog buttons are clicked and the main looper idled so posted work runs before
 * the next assertion.
 */
package org.brinerix.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import org.brinerix.beta.stubs.PageEngine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * Kept so the system-bar test can pause and resume the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;

    @Before
    public void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = StartTest.started(activity);
    }

    /**
     * Looks up a TextView by its text in the activity window; the tests treat null as not shown.
     */
    private TextView shown(String text) { return PageEngine.find(activity.getWindow().getDecorView(), TextView.class, text); }

    /**
     * Opens the back menu and returns it; the tests pick entries by index: 0 continue, 1 reload, 2
     * switch session, 3 exit, 4 diagnose.
     */
    private AlertDialog back() {
        activity.onBackPressed();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idles the main looper after the click so work posted by the button has run before the caller
     * asserts.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageMessagesDriveTheBubbleTheToastAndLogout() throws Exception {
        // The bubble is located as the ImageButton, passing null for the text.
        ImageButton bubble = PageEngine.find(activity.getWindow().getDecorView(), ImageButton.class, null);
        PageEngine.send(web, "{\"msg\":\"entryScreen\",\"visible\":true}");
        assertEquals(View.VISIBLE, bubble.getVisibility());
        PageEngine.send(web, "{\"msg\":\"entryScreen\",\"visible\":false}");
        assertEquals(View.GONE, bubble.getVisibility());
        // Neither a message padded with 8192 extra characters nor a bare string without JSON turns
        // the bubble back on; it stays GONE from the previous message.
        PageEngine.send(web, "{\"msg\":\"entryScreen\",\"visible\":true,\"pad\":\"" + "x".repeat(8192) + "\"}");
        PageEngine.send(web, "entryScreen");
        assertEquals(View.GONE, bubble.getVisibility());
        // A pay message answers with the toast saying purchases are disabled in the beta.
        PageEngine.send(web, "{\"msg\":\"pay\"}");
        assertEquals("Compras desativadas no beta.", ShadowToast.getTextOfLatestToast());

        // The first WebView's bridge is kept to show that, once logout installs a new WebView,
        // messages through the old bridge no longer reach the bubble.
        Object oldBridge = shadowOf(web).getJavascriptInterface("android");
        PageEngine.send(web, "{\"msg\":\"logout\"}");
        // Logout shows the preparing screen first; started then waits for the replacement WebView.
        assertNotNull(shown("Preparando os recursos instalados…"));
        WebView next = StartTest.started(activity);
        assertNotSame(web, next);
        PageEngine.send(oldBridge, "{\"msg\":\"entryScreen\",\"visible\":true}");
        assertEquals(View.GONE, PageEngine.find(activity.getWindow().getDecorView(), ImageButton.class, null).getVisibility());
    }

    @Test
    public void backMenuItemsContinueReloadSwitchExitAndDiagnose() throws Exception {
        shadowOf(back()).clickOnItem(0);
        // Continue leaves the same WebView in place.
        assertSame(web, PageEngine.web(activity));
        // Navigating away first makes the reload visible as a fresh load of PAGE.
        web.loadUrl("about:blank");
        shadowOf(back()).clickOnItem(1);
        assertEquals(StartTest.PAGE, shadowOf(web).getLastLoadedUrl());
        shadowOf(back()).clickOnItem(4);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("GuideManager"));
        shadowOf(back()).clickOnItem(2);
        // Switching goes through the same preparing screen as logout, so the new WebView is picked
        // up before exit is tried.
        assertNotNull(shown("Preparando os recursos instalados…"));
        web = StartTest.started(activity);
        shadowOf(back()).clickOnItem(3);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeepsItsDefaultBeforeTheGame() {
        // Only created, not set up, so no game page is running and back keeps its default of
        // finishing the activity.
        MainActivity starting = Robolectric.buildActivity(MainActivity.class).create().get();
        starting.onBackPressed();
        assertTrue(starting.isFinishing());
    }

    @Test
    public void tutorialDiagnosticShowsThePageStateWithTheInstalledVersion() throws Exception {
        shadowOf(back()).clickOnItem(4);
        // The callback gets the page state as a JSON-encoded string; the dialog shows it
        // pretty-printed with the page's version 0.2.3 replaced by the installed 0.2.4, while
        // other keys such as step keep their values.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"{\\\"version\\\":\\\"0.2.3\\\",\\\"step\\\":7}\"");
        String text = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(text, text.contains("\"version\": \"0.2.4\"") && text.contains("\"step\": 7"));
        shadowOf(back()).clickOnItem(4);
        // A null result from the page gives a toast instead of a dialog.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals("Diagnóstico indisponível.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadFailuresShowTheConnectionDialog() throws Exception {
        WebViewClient client = shadowOf(web).getWebViewClient();
        boolean[] cancelled = {false};
        // The SSL error is cancelled rather than allowed to proceed, and opens the connection
        // dialog with the certificate message.
        client.onReceivedSslError(web, new SslErrorHandler() { @Override public void cancel() { cancelled[0] = true; } }, null);
        assertTrue(cancelled[0]);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Conexão do beta", shadowOf(dialog).getTitle().toString());
        assertEquals("Certificado de segurança inválido. A conexão foi bloqueada.", shadowOf(dialog).getMessage().toString());
        // Navigating away first makes the positive button's retry visible as a reload of PAGE.
        web.loadUrl("about:blank");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(StartTest.PAGE, shadowOf(web).getLastLoadedUrl());

        // An error on an image request leaves the existing dialog as the latest, while one on the
        // page request built with true replaces it with the load-failure message.
        client.onReceivedError(web, PageEngine.request(StartTest.IMAGE + ".png", "GET", false), null);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        client.onReceivedError(web, PageEngine.request(StartTest.PAGE, "GET", true), null);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Falha ao carregar o beta. Confira sua conexão.", shadowOf(dialog).getMessage().toString());
        // The negative button leaves the game for the screen with the sign-in text.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(shown("Entre na sua conta"));
    }

    @Test
    public void memoryTrimEmptiesTheImageCacheAndAsksThePageToTrim() throws Exception {
        ContentStore content = StartTest.field(activity, "content");
        PageEngine.get(web, StartTest.IMAGE + ".png");
        long hits = content.embeddedHits();
        // The second request for the same image is served without reading the embedded copy again.
        PageEngine.get(web, StartTest.IMAGE + ".png");
        assertEquals(hits, content.embeddedHits());
        // Trimming asks the page to trim through window.__mpModeIdle when it exists and empties
        // the cache, so the next request reads the embedded image once more.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals("window.__mpModeIdle&&window.__mpModeIdle.trim()", shadowOf(web).getLastEvaluatedJavascript());
        PageEngine.get(web, StartTest.IMAGE + ".png");
        assertEquals(hits + 1, content.embeddedHits());
    }

    @Test
    public void systemBarsStayHiddenAfterCreateResumeAndFocus() {
        View decor = activity.getWindow().getDecorView();
        // Only the three hiding flags are compared, so layout flags set alongside them do not
        // matter; each later check first clears all flags, then expects pause and resume or
        // regained focus to restore them.
        int hidden = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
        decor.setSystemUiVisibility(0);
        controller.pause().resume();
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
        decor.setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
    }
}

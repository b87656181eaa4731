/*
 * Drives the native login card, the account bubble and the announcements entry against a
 * GameServer serving stubs/content. The page asks for the card with a login message; tests fill
 * the user and secret fields found by their labels, tap a button and settle until either the card
 * is gone, which means success, or the button is usable again with an answer in the status line. A
 * successful login is checked in the last script evaluated in the WebView, which must call onLogin
 * with a uid and a token. newCard repeats a logout to test what carries into the next session and
 * how refusals read.
 */
package org.brinerix.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.brinerix.beta.stubs.GameServer;
import org.brinerix.beta.stubs.PageEngine;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Labels used to locate the user and secret fields on the card.
     */
    private static final String NAME = "Usuário", SECRET = "Senha (mínimo 8 caracteres)";
    /**
     * Matches the escaped JSON inside the evaluated script: each backslash-quote pair is matched
     * literally, so a script containing \"uid\":\"a1\",\"token\":\"b2\" yields a1 as group 1 and
     * b2 as group 2.
     */
    private static final Pattern LOGIN = Pattern.compile("onLogin.*\\\\\"uid\\\\\":\\\\\"(\\w+)\\\\\".*\\\\\"token\\\\\":\\\\\"(\\w+)\\\\\"");
    private GameServer server;
    private MainActivity activity;
    private WebView web;
    /**
     * The card's notice line, which later carries the answers that submit returns; it is captured
     * by its opening text, so card must run before any submission.
     */
    private TextView status;

    @Before
    public void showCard() throws Exception {
        server = GameServer.start(new File("stubs/content"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = StartTest.started(activity);
    }

    @After
    public void stop() throws Exception { server.close(); }

    /** Lets the page ask for the login card. */
    private void card() throws Exception {
        PageEngine.send(web, "{\"msg\":\"login\"}");
        // Settles until the user field exists, so the lookups that follow find the card.
        PageEngine.settle(() -> card(NAME) != null);
        status = card("Guarde seus dados de acesso. Recuperação automática ainda indisponível.");
    }

    /** Starts the session over as logout does, then shows the new session's card. */
    private void newCard() throws Exception {
        PageEngine.send(web, "{\"msg\":\"logout\"}");
        // Settles until the activity holds a WebView other than the one in use, then switches to
        // it.
        PageEngine.settle(() -> PageEngine.web(activity) != null && PageEngine.web(activity) != web);
        web = PageEngine.web(activity);
        card();
    }

    private TextView card(String text) {
        return PageEngine.find(activity.getWindow().getDecorView(), TextView.class, text);
    }

    /** Fills the card, taps button and returns the status text once the answer is shown. */
    private String submit(String name, String secret, String button) throws Exception {
        ((EditText) card(NAME)).setText(name);
        ((EditText) card(SECRET)).setText(secret);
        Button tapped = (Button) card(button);
        tapped.performClick();
        // Done when the card is gone or the tapped button can be used again; a success returns
        // null, any refusal returns the status text.
        PageEngine.settle(() -> card(NAME) == null || tapped.isEnabled());
        return card(NAME) == null ? null : status.getText().toString();
    }

    private Matcher handedOver() {
        // Asserts that the last evaluated script hands a uid and a token to the page.
        Matcher login = LOGIN.matcher(shadowOf(web).getLastEvaluatedJavascript());
        assertTrue(login.find());
        return login;
    }

    @Test
    public void registrationAndLoginHandTheSessionToThePage() throws Exception {
        card();
        assertNull(submit("treinador", "segredo123", "Criar conta"));
        Matcher registered = handedOver();
        // Registration stores the user name in the activity's private preferences, and the next
        // card is filled from it.
        assertEquals("treinador", activity.getPreferences(Context.MODE_PRIVATE).getString("username", ""));
        newCard();
        assertEquals("treinador", ((EditText) card(NAME)).getText().toString());
        assertNull(submit("treinador", "segredo123", "Entrar"));
        Matcher loggedIn = handedOver();
        // Logging in again keeps the uid from registration but gets a different token.
        assertEquals(registered.group(1), loggedIn.group(1));
        assertNotEquals(registered.group(2), loggedIn.group(2));
    }

    @Test
    public void refusalsShowTheirOwnMessages() throws Exception {
        card();
        assertNull(submit("treinador", "segredo123", "Criar conta"));
        newCard();
        // Registering the same name again is refused with a message suggesting to log in or pick
        // another name.
        assertEquals("Cadastro recusado: esse usuário pode já existir. Tente entrar ou escolha outro nome.",
            submit("treinador", "outrasenha", "Criar conta"));
        // A secret shorter than 8 characters is refused on the card without adding any request to
        // the server log.
        int requests = server.log.size();
        assertEquals("Use um usuário de 3 a 64 caracteres e uma senha de 8 a 128 caracteres.", submit("treinador", "curta", "Entrar"));
        assertEquals(requests, server.log.size());
        // After five wrong secrets, the sixth attempt gets the wait-a-minute message even though
        // its secret is the right one.
        for (int i = 0; i < 5; i++) assertEquals("Usuário ou senha incorretos.", submit("treinador", "errada123", "Entrar"));
        assertEquals("Muitas tentativas. Aguarde um minuto antes de tentar novamente.", submit("treinador", "segredo123", "Entrar"));
    }

    private ImageButton bubble() { return PageEngine.find(activity.getWindow().getDecorView(), ImageButton.class, null); }

    private View tap(View root, String text) {
        View view = PageEngine.find(root, TextView.class, text);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /**
     * Root view of the latest AlertDialog, so lookups search inside it.
     */
    private View dialog() { return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(); }

    private void touch(View view, int action, float x) {
        // A touch at x and a fixed y of 200, with down time and event time 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 200, 0));
    }

    @Test
    public void accountBubbleOpensTheTrainerCardAndTheAccountDialog() throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bubble stays hidden until the page has asked for the card.
        assertEquals(View.GONE, bubble().getVisibility());
        card();
        ImageButton bubble = bubble();
        assertEquals(View.VISIBLE, bubble.getVisibility());
        // Each click on the bubble toggles the menu; a click on the view two levels above the menu
        // title also closes it.
        bubble.performClick();
        View menu = card("Central do Treinador");
        bubble.performClick();
        assertNull(card("Central do Treinador"));
        bubble.performClick();
        ((View) card("Central do Treinador").getParent().getParent()).performClick();
        assertNull(card("Central do Treinador"));
        assertNotNull(menu);

        // Dragging from x 0 to 250 and releasing, then a second of looper time, leaves the bubble
        // mirrored with scaleX -1 and at root width minus 16, within one pixel.
        touch(bubble, MotionEvent.ACTION_DOWN, 0);
        touch(bubble, MotionEvent.ACTION_MOVE, 250);
        touch(bubble, MotionEvent.ACTION_UP, 250);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(-1f, bubble.getScaleX(), 0);
        assertEquals(root.getWidth() - 16, bubble.getX(), 1);

        bubble.performClick();
        tap(root, "Conta");
        // Before any login the account dialog shows the sign-in prompt and neither the copy nor
        // the switch entry.
        assertNotNull(PageEngine.find(dialog(), TextView.class, "Entre para acessar sua conta"));
        assertNull(PageEngine.find(dialog(), TextView.class, "Copiar usuário"));
        assertNull(PageEngine.find(dialog(), TextView.class, "Trocar conta"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        assertNull(submit("treinador", "segredo123", "Criar conta"));
        PageEngine.send(web, "{\"msg\":\"entryScreen\",\"visible\":true}");
        bubble.performClick();
        tap(root, "Conta");
        // Copying puts the user name on the clipboard and confirms with a toast; confirming the
        // switch starts a new session with another WebView.
        tap(dialog(), "Copiar usuário");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("treinador", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Usuário copiado", ShadowToast.getTextOfLatestToast());
        tap(dialog(), "Trocar conta");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PageEngine.settle(() -> PageEngine.web(activity) != null && PageEngine.web(activity) != web);
    }

    @Test
    public void announcementsAskForALoginThenRunThePageScript() throws Exception {
        View root = activity.getWindow().getDecorView();
        // Before login, announcements only toast a request to sign in; after login they evaluate a
        // script calling openAnnouncementPanel(), and a false result reports that announcements
        // are still loading.
        PageEngine.send(web, "{\"msg\":\"entryScreen\",\"visible\":true}");
        bubble().performClick();
        tap(root, "Anúncios");
        assertEquals("Entre na conta para consultar os anúncios.", ShadowToast.getTextOfLatestToast());
        card();
        assertNull(submit("treinador", "segredo123", "Criar conta"));
        PageEngine.send(web, "{\"msg\":\"entryScreen\",\"visible\":true}");
        bubble().performClick();
        tap(root, "Anúncios");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("openAnnouncementPanel()"));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals("Os anúncios ainda estão carregando.", ShadowToast.getTextOfLatestToast());
    }
}

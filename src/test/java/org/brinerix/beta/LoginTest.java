package org.brinerix.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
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

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private static final String NAME = "Usuário", SECRET = "Senha (mínimo 8 caracteres)";
    private static final Pattern LOGIN = Pattern.compile("onLogin.*\\\\\"uid\\\\\":\\\\\"(\\w+)\\\\\".*\\\\\"token\\\\\":\\\\\"(\\w+)\\\\\"");
    private GameServer server;
    private MainActivity activity;
    private WebView web;
    private TextView status;

    @Before
    public void showCard() throws Exception {
        server = GameServer.start(new File("stubs/content"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        newCard();
    }

    @After
    public void stop() throws Exception { server.close(); }

    /** Starts the session over as logout does and lets the page ask for the login card. */
    private void newCard() throws Exception {
        if (web != null) PageEngine.send(web, "{\"msg\":\"logout\"}");
        PageEngine.settle(() -> PageEngine.web(activity) != null && PageEngine.web(activity) != web);
        web = PageEngine.web(activity);
        PageEngine.send(web, "{\"msg\":\"login\"}");
        PageEngine.settle(() -> card(NAME) != null);
        status = card("Guarde seus dados de acesso. Recuperação automática ainda indisponível.");
    }

    private TextView card(String text) {
        return StartTest.find(activity.getWindow().getDecorView(), TextView.class, text);
    }

    /** Fills the card, taps button and returns the status text once the answer is shown. */
    private String submit(String name, String secret, String button) throws Exception {
        ((EditText) card(NAME)).setText(name);
        ((EditText) card(SECRET)).setText(secret);
        Button tapped = (Button) card(button);
        tapped.performClick();
        PageEngine.settle(() -> card(NAME) == null || tapped.isEnabled());
        return card(NAME) == null ? null : status.getText().toString();
    }

    private Matcher handedOver() {
        Matcher login = LOGIN.matcher(shadowOf(web).getLastEvaluatedJavascript());
        assertTrue(login.find());
        return login;
    }

    @Test
    public void registrationAndLoginHandTheSessionToThePage() throws Exception {
        assertNull(submit("treinador", "segredo123", "Criar conta"));
        Matcher registered = handedOver();
        assertEquals("treinador", activity.getPreferences(Context.MODE_PRIVATE).getString("username", ""));
        newCard();
        assertEquals("treinador", ((EditText) card(NAME)).getText().toString());
        assertNull(submit("treinador", "segredo123", "Entrar"));
        Matcher loggedIn = handedOver();
        assertEquals(registered.group(1), loggedIn.group(1));
        assertNotEquals(registered.group(2), loggedIn.group(2));
    }

    @Test
    public void refusalsShowTheirOwnMessages() throws Exception {
        assertNull(submit("treinador", "segredo123", "Criar conta"));
        newCard();
        assertEquals("Cadastro recusado: esse usuário pode já existir. Tente entrar ou escolha outro nome.",
            submit("treinador", "outrasenha", "Criar conta"));
        int requests = server.log.size();
        assertEquals("Use um usuário de 3 a 64 caracteres e uma senha de 8 a 128 caracteres.", submit("treinador", "curta", "Entrar"));
        assertEquals(requests, server.log.size());
        for (int i = 0; i < 5; i++) assertEquals("Usuário ou senha incorretos.", submit("treinador", "errada123", "Entrar"));
        assertEquals("Muitas tentativas. Aguarde um minuto antes de tentar novamente.", submit("treinador", "segredo123", "Entrar"));
    }
}

/*
 * Hosts a game page in a WebView behind a native startup screen and a native login card that sits
 * on top of the game frame. showStartup tears down any earlier WebView and account center, bumps
 * the generation counter, and prepares ContentStore and EntryAssets on the single worker thread.
 * When that is done it calls launchGame, which builds the WebView, sends its requests through
 * interceptContent and loads the page. The page reports back through the Bridge's callAndroid
 * messages. sendLogin injects scripts that patch the game's panels and, after a successful login,
 * hands the uid and token to the page. Every asynchronous callback compares a captured generation
 * value, so results that belong to a torn-down session are dropped.
 */
package org.brinerix.beta;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Fields that the prefetch task reads from its scheduler thread are volatile. The view fields are
 * used from lifecycle callbacks and from runOnUiThread blocks.
 */
public final class MainActivity extends Activity {
    /**
     * The WebView loads this page. onPageFinished compares the finished URL against it with an
     * exact string match, so only this address marks the entry as loaded.
     */
    private static final String PAGE = NetworkPolicy.ORIGIN + "/monster_foreign/monster_foreign_en_xwlw_531_android_b.html";

    private WebView web;
    private EntryAssets entryAssets;
    private ContentStore content;
    /**
     * Runs resource preparation and login requests one after another on one thread. A login cannot
     * start until any startup preparation queued before it has finished.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Runs the fixed-delay prefetch loop. onDestroy shuts it down with shutdownNow.
     */
    private final ScheduledExecutorService assetWorker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Non-null while a prefetch loop is scheduled. schedulePrefetch refuses to start another one,
     * and showStartup cancels it and clears it.
     */
    private ScheduledFuture<?> assetTask;
    /**
     * Set when the main page finishes loading. Cleared by showStartup. Prefetch requires it
     * together with mapIdle.
     */
    private volatile boolean entryLoaded;
    /**
     * Mirrors the last mapIdle value the page sent through the bridge.
     */
    private volatile boolean mapIdle;
    /**
     * True between onResume and onPause. The prefetch gate reads it so that downloads pause while
     * the activity is not in front.
     */
    private volatile boolean foreground;
    /**
     * Incremented by showStartup and by onDestroy. Callbacks capture it when they start and
     * compare it when they finish, so a stale completion does nothing.
     */
    private volatile int generation;
    /**
     * Uptime in milliseconds of the most recent touch. Prefetch waits until more than 1200 ms have
     * passed since it.
     */
    private volatile long lastTouch;
    /**
     * Console errors collected while no login data exists. It is capped at 12 entries, and each
     * message is cut to 250 characters.
     */
    private final List<String> startupErrors = new ArrayList<>();
    private FrameLayout gameFrame;
    private TextView progressText;
    /**
     * Uptime of the last progress text update. It throttles updates to one every 500 ms, and it
     * tells the delayed hide whether a newer update came in after the hide was scheduled.
     */
    private long progressAt;
    private AccountCenter accountCenter;

    private ScrollView loginCard;
    private EditText user;
    private EditText password;
    private Button loginButton;
    private Button registerButton;
    private TextView status;
    /**
     * True while a login or register request is in flight. It stops a second submission until the
     * result comes back on the UI thread.
     */
    private boolean busy;
    /**
     * The server's data object holding uid and token. It stays null until authentication succeeds.
     * sendLogin uses it to choose between showing the login card and passing the credentials to
     * the page.
     */
    private JSONObject loginData;
    /**
     * Set from the page's entryScreen bridge message. syncAccountCenter combines it with the
     * presence of the login card.
     */
    private boolean entryScreenVisible;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Records every touch before it is delivered, so the prefetch gate can tell whether the
        // player has been idle for 1200 ms.
        lastTouch = SystemClock.elapsedRealtime();
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Releases cached images in the store and asks the page to shorten its panel disposal
        // timers. The script expression short-circuits until sendLogin has installed
        // window.__mpModeIdle, so it does nothing before injection.
        if (content != null) content.trimImages();
        if (web != null) {
            web.evaluateJavascript("window.__mpModeIdle&&window.__mpModeIdle.trim()",
                null);
        }
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(Color.rgb(17, 33, 56));
        getWindow().setNavigationBarColor(Color.rgb(17, 33, 56));
        // Builds the startup screen and starts resource preparation before the immersive mode is
        // restored on the new content.
        showStartup();
        ImmersiveMode.restore(this);
    }

    private int dp(int v) {
        // Converts dp to pixels and rounds to the nearest pixel. For example, 20 dp at density
        // 1.33 gives 26.6, plus .5 is 27.1, which truncates to 27.
        return (int)(v * getResources().getDisplayMetrics().density + .5f);
    }

    /**
     * Every label gets white text and 12 dp of vertical padding. Callers that need tighter spacing
     * override the padding afterwards.
     */
    private TextView text(String v, int size) {
        TextView t = new TextView(this);
        t.setText(v);
        t.setTextSize(size);
        t.setTextColor(Color.WHITE);
        t.setPadding(0, dp(12), 0, dp(12));
        return t;
    }

    private void showStartup() {
        // Bumping the generation first invalidates everything queued by the previous session: its
        // startup completion, pending login results, messages from its Bridge and its prefetch
        // loop's session check.
        int gen = ++generation;
        entryLoaded = false;
        mapIdle = false;
        // cancel(false) lets a prefetch step that is already running finish, but stops any further
        // runs.
        if (assetTask != null) {
            assetTask.cancel(false);
            assetTask = null;
        }
        busy = false;
        loginData = null;
        entryScreenVisible = false;
        // The account center is destroyed before hideLogin runs, so the syncAccountCenter call
        // inside hideLogin sees null and does not update a destroyed center.
        if (accountCenter != null) {
            accountCenter.destroy();
            accountCenter = null;
        }
        // hideLogin runs while gameFrame is still set, because it needs the frame to detach the
        // card. The frame is cleared right after.
        hideLogin();
        gameFrame = null;
        // The bridge is removed before the view is destroyed, so the old page has no android
        // object while teardown is under way.
        if (web != null) {
            web.stopLoading();
            web.removeJavascriptInterface("android");
            web.destroy();
            web = null;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(24), dp(24), dp(24), dp(24));
        root.setBackgroundColor(Color.rgb(17, 33, 56));

        root.addView(text("BrineRix", 32));
        progressText = text("Preparando os recursos instalados…", 16);
        root.addView(progressText);
        setContentView(root);

        // ContentStore and EntryAssets are built only once per activity, because of the null
        // checks. Later showStartup calls reuse them and only repeat the generation check.
        worker.execute(() -> {
            try {
                if (content == null) content = new ContentStore(getApplicationContext(),
                    (done, total) -> {
                        long now = SystemClock.elapsedRealtime();
                        if (done != total && now - progressAt < 500) return;
                        progressAt = now;
                        runOnUiThread(() -> {
                            if (progressText == null) return;
                            progressText.setVisibility(View.VISIBLE);
                            progressText.setText("Baixando complemento: " + (done / 1024) + " / " + (total / 1024) + " KB");
                            if (done == total) progressText.postDelayed(() -> {
                                if (progressAt == now && progressText != null)
                                    progressText.setVisibility(View.GONE);
                            }, 1200);
                        });
                    });
                if (entryAssets == null) entryAssets = new EntryAssets(getApplicationContext());
                // The game is launched only if the activity is alive and no newer showStartup or
                // onDestroy has changed the generation since this task was queued.
                runOnUiThread(() -> {
                    if (!isDestroyed() && !isFinishing() && gen == generation) launchGame();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    new AlertDialog.Builder(this)
                        .setTitle("Recursos do beta")
                        .setMessage("Não foi possível preparar os recursos. Confira o armazenamento e tente novamente.")
                        .setPositiveButton("Tentar novamente", (d, w) -> showStartup())
                        .setNegativeButton("Sair", (d, w) -> finish()).show();
                });
            }
        });
    }

    private void hideLogin() {
        // The card can only be detached while the frame exists. In every case the reference is
        // dropped, so loginCard == null means no card, and the account center is told right away.
        if (loginCard != null && gameFrame != null) gameFrame.removeView(loginCard);
        loginCard = null;
        syncAccountCenter();
        // The password field outlives its card. Hiding the keyboard and clearing the text here
        // keeps a typed secret from staying in the field after the card is gone.
        if (password != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
            password.setText("");
        }
    }

    private void showLogin() {
        // Does nothing while a card is already shown or while the startup screen is up, because
        // there is no game frame then. Resets busy and loginData, so a new card always starts
        // logged out.
        if (loginCard != null || gameFrame == null) return;
        busy = false;
        loginData = null;
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(20), dp(10), dp(20), dp(10));
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] { 0xf51b6587, 0xf5112949 });
        background.setCornerRadius(dp(20));
        background.setStroke(dp(2), Color.rgb(94, 224, 225));
        card.setBackground(background);
        scroll.addView(card);

        TextView title = text("Entre na sua conta", 22);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(4), 0, dp(4));
        card.addView(title);

        user = new EditText(this);
        user.setSingleLine(true);
        user.setHint("Usuário");
        user.setTextColor(Color.WHITE);
        user.setHintTextColor(0xffcccccc);
        user.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // Prefills the username saved after the last successful login. The empty default leaves
        // the field blank.
        user.setText(getPreferences(MODE_PRIVATE).getString("username", ""));
        user.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        card.addView(user);

        password = new EditText(this);
        password.setSingleLine(true);
        password.setHint("Senha (mínimo 8 caracteres)");
        password.setHintTextColor(0xffcccccc);
        password.setTextColor(Color.WHITE);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        card.addView(password);

        loginButton = new Button(this);
        loginButton.setText("Entrar");
        loginButton.setOnClickListener(v -> authenticate(false));
        card.addView(loginButton);

        registerButton = new Button(this);
        registerButton.setText("Criar conta");
        registerButton.setOnClickListener(v -> authenticate(true));
        card.addView(registerButton);

        status = text("Guarde seus dados de acesso. Recuperação automática ainda indisponível.", 12);
        status.setPadding(0, dp(4), 0, dp(4));
        card.addView(status);

        // The width is the screen width minus 28 dp, capped at 360 dp. The starting height is
        // three fifths of the screen height, capped at 345 dp. For example, on a 1080 by 2340
        // screen at density 3, the width is min(996, 1080) = 996 and the height is min(1404, 1035)
        // = 1035.
        int width = Math.min(getResources().getDisplayMetrics().widthPixels - dp(28), dp(360));
        int maxHeight = Math.min(getResources().getDisplayMetrics().heightPixels * 3 / 5, dp(345));
        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(width, maxHeight, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        cardParams.bottomMargin = dp(24);
        // loginCard is set before the view is added, so the layout listener below and
        // syncAccountCenter both see the new card.
        loginCard = scroll;
        gameFrame.addView(scroll, cardParams);
        syncAccountCenter();
        // After each layout, the height is fitted to the actual frame: frame height minus 48 dp,
        // at least 96 dp and at most 345 dp. A 600 px frame at density 2 gives min(690, 504) =
        // 504. The params are reset only when the value changes, which avoids a layout loop. The
        // listener does nothing once this card has been replaced.
        scroll.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (loginCard != scroll || gameFrame == null) return;
            int availableHeight = Math.max(dp(96), gameFrame.getHeight() - dp(48));
            int targetHeight = Math.min(dp(345), availableHeight);
            if (cardParams.height == targetHeight) return;
            cardParams.height = targetHeight;
            scroll.setLayoutParams(cardParams);
        });
    }

    private void authenticate(boolean register) {
        if (busy) return;
        // The username is trimmed before its length is checked, but the password is not. The rule
        // is 3 to 64 characters for the name and 8 to 128 for the password.
        String name = user.getText().toString().trim();
        String secret = password.getText().toString();
        if (name.length() < 3 || name.length() > 64 || secret.length() < 8 || secret.length() > 128) {
            status.setText("Use um usuário de 3 a 64 caracteres e uma senha de 8 a 128 caracteres.");
            return;
        }
        busy = true;
        loginButton.setEnabled(false);
        registerButton.setEnabled(false);
        status.setText(register ? "Criando conta…" : "Conectando com segurança…");
        // The generation is captured so that a reply arriving after showStartup or onDestroy is
        // dropped, instead of touching views that belong to another session.
        int session = generation;

        worker.execute(() -> {
            JSONObject success = null;
            String error = "Não foi possível conectar. Verifique sua internet e tente novamente.";
            HttpURLConnection connection = null;
            try {
                // The form body is JSON with username and password, turned into UTF-8 bytes,
                // Base64-encoded without line breaks, and then URL-encoded as the field data. URL
                // encoding keeps the Base64 characters + / and = from being changed by form
                // decoding.
                JSONObject request = new JSONObject()
                    .put("username", name)
                    .put("password", secret);
                String path = register
                    ? "/v1/user/registerByName"
                    : "/v1/user/loginByName";
                byte[] body = ("data=" + URLEncoder.encode(Base64.encodeToString(
                    request.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8);

                // Redirects are not followed, so a 3xx reply keeps the default error. Fixed-length
                // streaming sends the exact Content-Length for the body.
                connection = (HttpURLConnection)(new URL("https://game-server.example" + path)).openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(20000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }

                // A 429 reply gets its own rate-limit message. A 200 reply is parsed. Every other
                // status keeps the default connectivity message.
                int code = connection.getResponseCode();
                if (code == 429) {
                    error = "Muitas tentativas. Aguarde um minuto antes de tentar novamente.";
                } else if (code == 200) {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    try (InputStream input = connection.getInputStream()) {
                        byte[] chunk = new byte[4096];
                        int count;
                        while ((count = input.read(chunk)) != -1) {
                            // The reply body is capped at 65536 bytes. Going over throws an
                            // exception, which the catch below turns into the default message.
                            if (buffer.size() + count > 65536) throw new IOException("Response limit");
                            buffer.write(chunk, 0, count);
                        }
                    }
                    JSONObject response = new JSONObject(buffer.toString("UTF-8"));
                    // Success needs result true, code 200 and a data object whose uid and token
                    // are both non-empty. If data, uid or token is missing, getJSONObject or
                    // getString throws, so the default message applies, as it does for an empty
                    // value.
                    if (response.optBoolean("result") && response.optInt("code") == 200) {
                        JSONObject data = response.getJSONObject("data");
                        if (!data.getString("uid").isEmpty() && !data.getString("token").isEmpty()) success = data;
                        else throw new IOException("Invalid login");
                    } else {
                        // A well-formed reply that is not a success is reported as a refused
                        // registration or as wrong credentials, depending on which endpoint was
                        // called.
                        error = register
                            ? "Cadastro recusado: esse usuário pode já existir. Tente entrar ou escolha outro nome."
                            : "Usuário ou senha incorretos.";
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }

            // Copies to effectively final locals so the UI-thread lambda can capture them.
            JSONObject result = success;
            String message = error;
            runOnUiThread(() -> {
                // A reply from an older session or for a closing activity is ignored. It does not
                // even re-enable the buttons, because those views belong to a card that has been
                // replaced.
                if (isFinishing() || isDestroyed() || session != generation) return;
                busy = false;
                loginButton.setEnabled(true);
                registerButton.setEnabled(true);
                if (result == null) {
                    status.setText(message);
                    return;
                }
                // On success the password field is cleared, the username is saved for the next
                // prefill, and the data is kept in loginData. Then the card is hidden and
                // sendLogin delivers the credentials to the page.
                password.setText("");
                getPreferences(MODE_PRIVATE).edit().putString("username", name).apply();
                loginData = result;
                hideLogin();
                sendLogin();
            });
        });
    }

    /**
     * Returns an empty 403 reply. shouldInterceptRequest uses it for non-GET requests that
     * NetworkPolicy rejects.
     */
    private static WebResourceResponse blocked() {
        return new WebResourceResponse("text/plain", "utf-8", 403, "Blocked",
            Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * EntryAssets gets the first chance to answer. Otherwise the ContentStore answer, which may be
     * null, is passed through EntryAssets.bootstrap together with the URL. A null result lets the
     * WebView fetch over the network. This runs on WebView background threads for both page and
     * service worker requests.
     */
    private WebResourceResponse interceptContent(String url) {
        WebResourceResponse bootstrap = entryAssets.intercept(url);
        return bootstrap != null ? bootstrap
            : entryAssets.bootstrap(url, content.intercept(url));
    }

    private void showAnnouncements() {
        // Works only while the entrance screen is up and a login has succeeded. Without a login it
        // shows a toast asking the player to sign in.
        if (!entryScreenVisible) return;
        if (loginData == null) {
            Toast.makeText(this, "Entre na conta para consultar os anúncios.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (web == null) return;
        // The script returns true only if the entrance panel is open and openAnnouncementPanel
        // returns a truthy value. evaluateJavascript delivers the result as JSON text, so success
        // is the literal string true.
        web.evaluateJavascript(
            "(function(){var k=window.kdyg,l=k&&k.GameLaunch;"
            + "return !!(k&&k.ViewMgr&&k.Panel&&k.ViewMgr.isOpen(k.Panel.EntrancePanel)"
            + "&&l&&typeof l.openAnnouncementPanel==='function'&&l.openAnnouncementPanel());})()",
            result -> {
                if (!"true".equals(result) && !isDestroyed())
                    Toast.makeText(this, "Os anúncios ainda estão carregando.", Toast.LENGTH_SHORT).show();
            });
    }

    private void syncAccountCenter() {
        // The account center shows its entry controls while either the login card is present or
        // the page reports its entrance screen.
        if (accountCenter != null) accountCenter.setEntryVisible(loginCard != null || entryScreenVisible);
    }

    private void launchGame() {
        WebView.setWebContentsDebuggingEnabled(false);
        web = new WebView(this);
        web.setBackgroundColor(Color.BLACK);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The page cannot read file or content URLs, load plain-http subresources into a secure
        // page, or open extra windows. Media playback waits for a user gesture.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        // Appends an identifying suffix to the platform's default user agent, so that requests
        // from this client can be recognised.
        settings.setUserAgentString(settings.getUserAgentString() + " BrineRixBeta/0.2.4-Hybrid");
        // Third-party cookies are refused for this WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        // The service worker controller is process-wide. Each launchGame replaces its client, so
        // service worker fetches of any method go through the same interceptContent path as page
        // GETs.
        ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
                return interceptContent(request.getUrl().toString());
            }
        });

        // Each Bridge records the generation at the moment it is created. After the next
        // showStartup its messages are ignored, even if the old page is still running.
        web.addJavascriptInterface(new Bridge(), "android");
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                // Collects error-level console lines only until login data exists, at most 12 of
                // them. Returning true marks every console message as handled by this client.
                if (loginData == null && startupErrors.size() < 12
                    && message.messageLevel() == ConsoleMessage.MessageLevel.ERROR)
                    startupErrors.add("line " + message.lineNumber() + ": "
                        + message.message().substring(0, Math.min(250, message.message().length())));
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Every permission request from the page, such as camera or microphone, is denied.
                request.deny();
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // An alert from a URL that NetworkPolicy rejects is cancelled at once. Any other
                // alert is shown in a dialog that cannot be cancelled and confirms when OK is
                // tapped, so the page's script stays blocked until the player answers.
                if (!NetworkPolicy.allowed(url)) {
                    result.cancel();
                    return true;
                }
                new AlertDialog.Builder(MainActivity.this).setTitle("BrineRix Beta").setMessage(message)
                    .setPositiveButton("OK", (d, w) -> result.confirm()).setCancelable(false).show();
                return true;
            }
        });

        // The frame stacks the full-size WebView, a progress strip pinned to the bottom, and later
        // the login card and the account center above them.
        FrameLayout root = new FrameLayout(this);
        gameFrame = root;
        root.addView(web, new FrameLayout.LayoutParams(-1, -1));
        progressText = text("Carregando os recursos do jogo…", 13);
        progressText.setBackgroundColor(0xdd112138);
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        root.addView(progressText, progressParams);
        web.setWebViewClient(new HybridClient());
        setContentView(root);
        // AccountCenter gets suppliers that read the saved username, the login state and the entry
        // state when it needs them. Its callbacks restart the whole session through showStartup or
        // open the announcements.
        accountCenter = new AccountCenter(this, root,
            () -> getPreferences(MODE_PRIVATE).getString("username", ""),
            () -> loginData != null,
            () -> entryScreenVisible,
            this::showStartup,
            this::showAnnouncements);
        syncAccountCenter();
        // The page is loaded last, so the clients, the bridge and the service worker hook are in
        // place before the first request goes out.
        web.loadUrl(PAGE);
    }

    private void schedulePrefetch() {
        // At most one loop runs per session. Without a connectivity service no prefetch is
        // scheduled.
        if (assetTask != null) return;
        ConnectivityManager connectivity = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        if (connectivity == null) return;
        int session = generation;
        // After a one-second delay, and then every second, prefetchNext gets two checks. The first
        // asks whether the game is quiet: in front, page loaded, map idle, same session, and no
        // touch for 1200 ms. The second asks whether the active network is unmetered.
        assetTask = assetWorker.scheduleWithFixedDelay(() -> {
            boolean more = content.prefetchNext(
                () -> foreground && entryLoaded && mapIdle && session == generation
                    && SystemClock.elapsedRealtime() - lastTouch > 1200,
                () -> connectivity.getActiveNetwork() != null
                    && !connectivity.isActiveNetworkMetered());
            // When the store reports nothing more to fetch, the loop is cancelled on the UI
            // thread, but only if the session has not changed. assetTask stays set, so later
            // mapIdle signals in the same session do not restart it.
            if (!more) runOnUiThread(() -> {
                if (session == generation && assetTask != null) assetTask.cancel(false);
            });
        }, 1, 1, TimeUnit.SECONDS);
    }
    /**
     * The retry button reloads the main page in the current WebView. The other button brings back
     * the login card, which does nothing if a card is already shown.
     */
    private void loadFailure(String message) {
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this)
            .setTitle("Conexão do beta")
            .setMessage(message)
            .setPositiveButton("Tentar novamente", (d, w) -> {
                if (web != null) web.loadUrl(PAGE);
            })
            .setNegativeButton("Voltar ao login", (d, w) -> showLogin()).show();
    }

    private void setMapIdle(boolean visible) {
        mapIdle = visible;
        // Prefetch starts only when both the idle map and the loaded page are true. onPageFinished
        // handles the case where the map idle signal arrives first.
        if (visible && entryLoaded) schedulePrefetch();
    }

    private void sendLogin() {
        if (web != null) {
            // The script returns false unless the game's login namespace has both entrance panels.
            // Each patch checks that the engine member exists and sets a marker flag, so repeated
            // sendLogin calls never stack wrappers. It installs a checker that reports mapIdle
            // through callAndroid after four quiet one-second checks of the home scene, guards
            // recycled bag and shop images, warms the next screen's textures, keeps an underlay
            // under the loader for at most 2000 ms, and sends entryScreen when EntrancePanel opens
            // or closes. Its result is ignored.
            web.evaluateJavascript("(function(){'use strict';"
            + "var k=window.kdyg,m=k&&k.login&&k.login.MainEntrancePanel,e=k&&k.login&&k.login.EntrancePanel;"
            + "if(!m||!e)return false;"
            + "(function(k,w){\n"
            + "if(w.__mpModeIdle || !k.ResMgr || !k.Panel || !w.document)return;\n"
            + "var res=k.ResMgr, original=res.addDelayDestroy, recent=[], ready=false, quiet=0;\n"
            + "var modes=['ArenaPanel','ActPanel','ActPanel2','MazePanel','ParkPanel','IslandPanel'];\n"
            + "function shorten(name,seconds){\n"
            + "var item=res._destroyDict && res._destroyDict[name];\n"
            + "if(item && !item[3])item[0]=Math.min(item[0],seconds);\n"
            + "}\n"
            + "function trim(){\n"
            + "recent.forEach(function(name){shorten(name,1);});\n"
            + "recent=[];\n"
            + "}\n"
            + "w.__mpModeIdle={trim:trim};\n"
            + "// EUI keeps the previous texture until the new source resolves. Only guard\n"
            + "// recycled shop images. The native loader still owns caching and late replies.\n"
            + "var shop=k.shop, image=w.eui && w.eui.Image;\n"
            + "var source=image && Object.getOwnPropertyDescriptor(image.prototype,'source');\n"
            + "function guard(img){\n"
            + "if(!img || !(img instanceof image) ||\n"
            + "(img.parseSource!==image.prototype.parseSource && !(k.UIImage && img instanceof k.UIImage)) ||\n"
            + "Object.prototype.hasOwnProperty.call(img,'source') || !Object.isExtensible(img))return;\n"
            + "Object.defineProperty(img,'source',{configurable:true,enumerable:source.enumerable,\n"
            + "get:source.get,set:function(next){\n"
            + "if(typeof next==='string' && next && next!==source.get.call(this) && this.$texture)\n"
            + "this.$setTexture(null);\n"
            + "source.set.call(this,next);\n"
            + "}});\n"
            + "}\n"
            + "function before(cls,name,prepare){\n"
            + "var p=cls && cls.prototype, fn=p && p[name];\n"
            + "if(typeof fn==='function')p[name]=function(){\n"
            + "prepare(this);\n"
            + "return fn.apply(this,arguments);\n"
            + "};\n"
            + "}\n"
            + "// Shorten only the new HUD's own deferred refresh, preserving the engine's\n"
            + "// dispatch order and callback. Never synthesize campaign state or notify twice.\n"
            + "var afk=k.fightAfk, hud=afk && afk.FightAfkHudPanel;\n"
            + "if(hud && typeof hud.prototype.onOpened==='function'){\n"
            + "var showHud=hud.prototype.onOpened;\n"
            + "hud.prototype.onOpened=function(){\n"
            + "var mgr=k.EnterFrameMgr, queue=mgr && mgr._delayCalls;\n"
            + "var start=Array.isArray(queue)?queue.length:-1;\n"
            + "var result=showHud.apply(this,arguments);\n"
            + "try{\n"
            + "if(start<0 || mgr._delayCalls!==queue || !this.stage || w.document.hidden)return result;\n"
            + "var map=k.ViewMgr.getPanel(k.Panel.SectionMapPanel);\n"
            + "if(!map || !map.stage || !map._roleView || !map._groupMap || !map._sclMap ||\n"
            + "!map._sclMap.viewport || !k.DunModel.getAfkDunInfo(1) ||\n"
            + "!k.DunCfg.getBasicCfg(k.DunModel.getDunTypeHighestDunId(1)) ||\n"
            + "!k.RoleModel.getRoleInfo())return result;\n"
            + "for(var j=start;j<queue.length;j++){\n"
            + "var job=queue[j];\n"
            + "if(!job || job[1]!==null || (job[2]!==2 && job[2]!==4))continue;\n"
            + "var body=String(job[0]);\n"
            + "if(body.indexOf('.DunModel.getAfkDunInfo(1)')>=0 &&\n"
            + "body.indexOf('.Notify.dispatch(')>=0 && body.indexOf('.NotifyType.DUN_AFK_INFO,')>=0){\n"
            + "job[2]=0.09;\n"
            + "break;\n"
            + "}\n"
            + "}\n"
            + "}catch(ignored){}\n"
            + "return result;\n"
            + "};\n"
            + "}\n"
            + "var bag=k.bag;\n"
            + "if(bag && source && source.get && source.set && typeof image.prototype.$setTexture==='function'){\n"
            + "before(bag.UIItemBagGrid,'dataChanged',function(cell){\n"
            + "guard(cell._imgIcon);guard(cell._imgBg);guard(cell._imgBorder);\n"
            + "});\n"
            + "}\n"
            + "// Queue only visible-page candidates. One outstanding icon per panel,\n"
            + "// no retained textures, quantities or item instances outside the native cache.\n"
            + "if(bag && bag.BagPanel && res.getResByUrl && w.RES && w.RES.ResourceItem){\n"
            + "before(bag.BagPanel,'onClosed',function(p){p.__mpBagRun=null;});\n"
            + "before(bag.BagPanel,'onOpened',function(p){\n"
            + "var run=p.__mpBagRun={},seen=Object.create(null),tabs=[],urls=[],count=0;\n"
            + "function next(){\n"
            + "if(p.__mpBagRun!==run || !p.stage || p._isOpen===false || w.document.hidden || count>=40)return;\n"
            + "try{\n"
            + "if(!urls.length){\n"
            + "if(!tabs.length)return;\n"
            + "var group=tabs.shift();\n"
            + "if(group && group!==p._listBag.selectedItem && group.show_item_type){\n"
            + "var rows=k.BagModel.getItemsByTypeList(group.show_item_type);\n"
            + "for(var i=0;i<Math.min(20,rows.length);i++){\n"
            + "var id=rows[i] && rows[i].id;\n"
            + "if(!id || !k.ItemCfg.getBasicCfg(id))continue;\n"
            + "var url=k.UserCfg.getTranslateRes(k.ItemCfg.getIcon(id));\n"
            + "if(url && /^resource\\/assets[^/]*\\/[^?]+\\.png$/.test(url) && !seen[url]){\n"
            + "seen[url]=true;urls.push(url);\n"
            + "}\n"
            + "}\n"
            + "}\n"
            + "}\n"
            + "if(urls.length){\n"
            + "var key=urls.shift(),done=false;\n"
            + "if(!w.RES.hasRes(key) || !res.getRes(key)){\n"
            + "count++;\n"
            + "var advance=function(){if(!done){done=true;w.setTimeout(next,24);}};\n"
            + "var req=res.getResByUrl(key,advance,p,w.RES.ResourceItem.TYPE_IMAGE);\n"
            + "if(req && req.catch)req.catch(advance);\n"
            + "return;\n"
            + "}\n"
            + "}\n"
            + "w.setTimeout(next,16);\n"
            + "}catch(ignore){}\n"
            + "}\n"
            + "w.setTimeout(function(){\n"
            + "if(p.__mpBagRun!==run || !p.stage)return;\n"
            + "try{\n"
            + "var groups=k.ItemCfg.getBagCfg();\n"
            + "if(!Array.isArray(groups))return;\n"
            + "tabs=groups.slice();\n"
            + "tabs.sort(function(a,b){\n"
            + "function priority(g){return g && g.show_item_type && g.show_item_type.indexOf(5)>=0?0:1;}\n"
            + "return priority(a)-priority(b);\n"
            + "});\n"
            + "next();\n"
            + "}catch(ignore){}\n"
            + "},280);\n"
            + "});\n"
            + "}\n"
            + "if(shop && source && source.get && source.set && typeof image.prototype.$setTexture==='function'){\n"
            + "before(shop.ShopItem,'dataChanged',function(row){\n"
            + "var grid=row._itemGrid;\n"
            + "if(grid){guard(grid._imgIcon);guard(grid._imgBg);guard(grid._imgBorder);}\n"
            + "});\n"
            + "before(shop.ShopCostItemTipsRenderer,'dataChanged',function(row){guard(row._imgIcon);});\n"
            + "before(shop.ShopPage,'_setRefreshInfo',function(page){guard(page._imgRefreshCost);});\n"
            + "before(k.UICostItem,'_updateView',function(row){\n"
            + "if(!shop.ShopItem || !row._imgCost || Object.prototype.hasOwnProperty.call(row._imgCost,'source'))return;\n"
            + "for(var p=row.parent;p;p=p.parent)if(p instanceof shop.ShopItem){guard(row._imgCost);break;}\n"
            + "});\n"
            + "before(shop.ShopPage,'_updateShopInfo',function(page){\n"
            + "// Avoid offering another tab's items while the selected shop is uncached.\n"
            + "if(page._scrollListShopItem && k.ShopModel && typeof k.ShopModel.getShopInfo==='function' &&\n"
            + "!k.ShopModel.getShopInfo(page._shopType))page._scrollListShopItem.bindData([]);\n"
            + "});\n"
            + "}\n"
            + "// Prepare only the next screen's small static textures after its parent opens.\n"
            + "function warm(cls,keys){\n"
            + "var p=cls && cls.prototype,open=p && p.onOpened;\n"
            + "if(typeof open!=='function' || !w.RES || !w.RES.hasRes || !res.getResAsync)return;\n"
            + "p.onOpened=function(){\n"
            + "var result=open.apply(this,arguments), panel=this, index=0;\n"
            + "var generation=panel.__mpWarm=(panel.__mpWarm||0)+1;\n"
            + "function next(){\n"
            + "if(index>=keys.length || generation!==panel.__mpWarm || !panel.stage ||\n"
            + "panel._isOpen===false || w.document.hidden)return;\n"
            + "var key=keys[index++];\n"
            + "try{\n"
            + "if(w.RES.hasRes(key) && !res.getRes(key)){\n"
            + "var request=res.getResAsync(key,function(){w.setTimeout(next,55);},panel);\n"
            + "if(request && request.catch)request.catch(function(){});\n"
            + "return;\n"
            + "}\n"
            + "}catch(ignore){}\n"
            + "w.setTimeout(next,55);\n"
            + "}\n"
            + "w.setTimeout(next,450);\n"
            + "return result;\n"
            + "};\n"
            + "}\n"
            + "warm(k.ExplorePanel,['pve_0001_png','bg_dun_sky_pillar_001_png','pvp_0004_png','bg_dailydun_0001_mwsl_png']);\n"
            + "warm(k.TowerEntrancePanel,['maze_bg_jpg','maze_bg_fog_png','maze_bg_vine_png','maze_bg_light_png','maze_bg_light1_png']);\n"
            + "var challenge=k.TowerEntrancePanel && k.TowerEntrancePanel.prototype;\n"
            + "if(challenge && challenge._createMazeData && challenge._createTowerData && challenge._createDataForList){\n"
            + "var mazeData=challenge._createMazeData;\n"
            + "challenge._createMazeData=function(){\n"
            + "var row=mazeData.apply(this,arguments);\n"
            + "if(row && !row.rewardList.length && k.MazeCfg && k.MazeCfg.getRewardCfg){\n"
            + "var info=k.MazeModel && k.MazeModel.getDunMazeInfo && k.MazeModel.getDunMazeInfo();\n"
            + "var chapter=info && info.chapter_id || 1, items=[];\n"
            + "// Preview fixed items only, without implying a quantity for an unknown node.\n"
            + "for(var floor=1;floor<=11;floor++){\n"
            + "var cfg=k.MazeCfg.getRewardCfg(chapter,floor);\n"
            + "if(cfg && Array.isArray(cfg.reward))cfg.reward.forEach(function(pair){\n"
            + "var id=pair[0];\n"
            + "if(id>0 && pair[1]>0 && !items.some(function(item){return item.id===id;}))\n"
            + "items.push({id:id,num:0});\n"
            + "});\n"
            + "}\n"
            + "row.rewardList=items;\n"
            + "}\n"
            + "return row;\n"
            + "};\n"
            + "// Request live floor data only after Explore has rendered. Never flash\n"
            + "// the first floor's rewards while the actual player's floor is unknown.\n"
            + "var lastPreview=0;\n"
            + "function requestTowers(){\n"
            + "if(!k.SystemOpenModel || !k.TowerModel || !k.RaceTowerModel)return;\n"
            + "var now=Date.now();\n"
            + "if(now>=lastPreview && now-lastPreview<4000)return;\n"
            + "lastPreview=now;\n"
            + "if(k.SystemOpenModel.isSystemOpened(5) && !k.TowerModel.getCurChallengeDunIdUnderDifficulty())\n"
            + "k.TowerProxy.reqTowerInfo();\n"
            + "if(k.SystemOpenModel.isSystemOpened(64) && !(k.RaceTowerModel.getEntranceRewardShow()||[]).length)\n"
            + "k.RaceTowerProxy.reqRaceTowerInfo();\n"
            + "}\n"
            + "var explore=k.ExplorePanel && k.ExplorePanel.prototype, showExplore=explore && explore.onOpened;\n"
            + "if(typeof showExplore==='function')explore.onOpened=function(){\n"
            + "var result=showExplore.apply(this,arguments),panel=this;\n"
            + "w.setTimeout(function(){\n"
            + "if(panel.stage && panel._isOpen!==false && !w.document.hidden)requestTowers();\n"
            + "},800);\n"
            + "return result;\n"
            + "};\n"
            + "var firstOpened=challenge.onFirstOpened,opened=challenge.onOpened;\n"
            + "challenge.onFirstOpened=function(){\n"
            + "var result=firstOpened.apply(this,arguments),events={};\n"
            + "if(k.NotifyType.RACE_TOWER_INFO!=null){\n"
            + "events[k.NotifyType.RACE_TOWER_INFO]=this._updateView;\n"
            + "this.addNotifys(events);\n"
            + "}\n"
            + "return result;\n"
            + "};\n"
            + "challenge.onOpened=function(){\n"
            + "var result=opened.apply(this,arguments);\n"
            + "requestTowers();\n"
            + "return result;\n"
            + "};\n"
            + "}\n"
            + "// 10070 delivers the map, 5017 vitals and 10080 hires in order.\n"
            + "// Draw from the current map's model while the normal refresh is in flight.\n"
            + "var maze=k.maze, bag=maze && maze.MazeHeroBagPanel && maze.MazeHeroBagPanel.prototype;\n"
            + "var lineup=k.lineup && k.lineup.LineupModelCls && k.lineup.LineupModelCls.prototype;\n"
            + "if(bag && lineup && typeof lineup.setHeroInherit==='function' && typeof bag.onOpened==='function'){\n"
            + "var inherit=lineup.setHeroInherit,openBag=bag.onOpened,received;\n"
            + "function currentMap(){return k.MazeModel && k.MazeModel.getDunMazeInfo && k.MazeModel.getDunMazeInfo();}\n"
            + "function player(){var role=k.RoleModel && k.RoleModel.getRoleInfo();return role && role.id;}\n"
            + "lineup.setHeroInherit=function(data){\n"
            + "var result=inherit.apply(this,arguments);\n"
            + "if(data && data.lineup_type===20 && this.getHeroInheritList){\n"
            + "received={map:currentMap(),role:player(),list:this.getHeroInheritList(20),time:Date.now()};\n"
            + "}\n"
            + "return result;\n"
            + "};\n"
            + "bag.onOpened=function(){\n"
            + "var result=openBag.apply(this,arguments),state=received;\n"
            + "if(state && state.map && state.role && state.list && state.role===player() &&\n"
            + "state.map===currentMap() && state.list===k.LineupModel.getHeroInheritList(20) &&\n"
            + "Date.now()>=state.time && Date.now()-state.time<30000 && typeof this._updateView==='function')\n"
            + "this._updateView();\n"
            + "return result;\n"
            + "};\n"
            + "}\n"
            + "// Use native viewClose/viewOpen and the existing disposal clock. Never pin a texture.\n"
            + "if(typeof original==='function' && res._destroyDict && res._destroyDelays===24){\n"
            + "res.addDelayDestroy=function(name,panel,dispose,ttl){\n"
            + "if(!ready || ttl!=null || w.DESTROY_DELAY || modes.indexOf(name)<0 ||\n"
            + "!panel || panel._panelName!==name || panel._isOpen!==false ||\n"
            + "typeof panel.viewDestroy!=='function')return original.apply(this,arguments);\n"
            + "recent=recent.filter(function(n){return n!==name && res._destroyDict[n];});\n"
            + "if(recent.length>=3)shorten(recent.shift(),24);\n"
            + "recent.push(name);\n"
            + "return original.call(this,name,panel,dispose,75);\n"
            + "};\n"
            + "}\n"
            + "// The shipped worship extension already asks for the leaders after 12001.\n"
            + "// Suppress only the synchronous duplicate before 12002, never an independent ranking request.\n"
            + "var arena=k.arena, proto=arena && arena.ArenaPanel && arena.ArenaPanel.prototype;\n"
            + "var proxy=arena && arena.ArenaProxyCls && arena.ArenaProxyCls.prototype;\n"
            + "if(proto && proxy && String(proxy._resArenaBase).indexOf('this.reqRank10()')>=0){\n"
            + "// A retained scroller may still contain the previous rotation until ARENA_ROLE.\n"
            + "var update=proto._updateChallengers;\n"
            + "if(typeof update==='function'){\n"
            + "proto._updateChallengers=function(){\n"
            + "var result=update.apply(this,arguments), list=this._scrPlayers;\n"
            + "if(list && this.__mpPreviousList){\n"
            + "list.touchChildren=this.__mpPreviousList.touchChildren;\n"
            + "list.alpha=this.__mpPreviousList.alpha;\n"
            + "this.__mpPreviousList=null;\n"
            + "}\n"
            + "return result;\n"
            + "};\n"
            + "}\n"
            + "['onOpened','_onTouchedBtnUpdate'].forEach(function(key){\n"
            + "var open=proto[key];\n"
            + "if(String(open).indexOf('ArenaProxy.reqRank10(),e.ArenaProxy.reqChallenger()')<0)return;\n"
            + "proto[key]=function(){\n"
            + "var api=k.ArenaProxy;\n"
            + "if(!api || typeof api.reqRank10!=='function')return open.apply(this,arguments);\n"
            + "var list=this._scrPlayers;\n"
            + "if(list && typeof update==='function' && !this.__mpPreviousList){\n"
            + "this.__mpPreviousList={touchChildren:list.touchChildren,alpha:list.alpha};\n"
            + "list.touchChildren=false;\n"
            + "list.alpha=0;\n"
            + "}\n"
            + "var own=Object.prototype.hasOwnProperty.call(api,'reqRank10'), rank=api.reqRank10, skipped=false;\n"
            + "api.reqRank10=function(){\n"
            + "if(!skipped){skipped=true;return;}\n"
            + "return rank.apply(this,arguments);\n"
            + "};\n"
            + "try{return open.apply(this,arguments);}\n"
            + "finally{if(own)api.reqRank10=rank;else delete api.reqRank10;}\n"
            + "};\n"
            + "});\n"
            + "}\n"
            + "function signal(value){\n"
            + "if(value===ready)return;\n"
            + "ready=value;\n"
            + "if(!ready)trim();\n"
            + "if(w.android && typeof w.android.callAndroid==='function')\n"
            + "w.android.callAndroid(JSON.stringify({msg:'mapIdle',visible:value}));\n"
            + "}\n"
            + "function check(){\n"
            + "try{\n"
            + "if(!w.enterGame || w.document.hidden){quiet=0;signal(false);return;}\n"
            + "if(ready)return;\n"
            + "var p=k.ViewMgr.isOpen(k.Panel.ScenePanel) && k.ViewMgr.getPanel(k.Panel.ScenePanel);\n"
            + "if(!p || !p.stage || !p._imgHome || !p._imgHome.texture){quiet=0;return;}\n"
            + "if(++quiet>=4)signal(true);\n"
            + "}catch(ignore){quiet=0;}\n"
            + "}\n"
            + "w.document.addEventListener('visibilitychange',check);\n"
            + "w.setInterval(check,1000);\n"
            + "})(k,window);\n"
            + "(function(k){"
            + "  var loader=window.Loading,eg=window.egret;"
            + "  if(!loader||loader.__mpBridge||typeof loader.close!=='function'||!eg||!eg.Bitmap)return;"
            + "  var close=loader.close,clear;"
            + "  loader.close=function(){"
            + "    if(clear)clear();"
            + "    var bg=this._imgbg,stage=this._stage,underlay;"
            + "    if(window.enterGame&&bg&&bg.texture&&stage&&this.parent===stage){"
            + "      try{"
            + "        underlay=new eg.Bitmap(bg.texture);"
            + "        underlay.touchEnabled=false;"
            + "        underlay.x=this.x+bg.x;underlay.y=this.y+bg.y;"
            + "        underlay.width=bg.width;underlay.height=bg.height;"
            + "        stage.addChildAt(underlay,0);"
            + "      }catch(ignore){underlay=null;}"
            + "    }"
            + "    var result;"
            + "    try{result=close.apply(this,arguments);}"
            + "    finally{"
            + "      if(underlay){"
            + "        var timeout,frame;"
            + "        clear=function(){"
            + "          clearTimeout(timeout);"
            + "          if(frame)cancelAnimationFrame(frame);"
            + "          if(underlay.parent===stage)stage.removeChild(underlay);"
            + "          clear=null;"
            + "        };"
            + "        function ready(){"
            + "          try{"
            + "            var p=k.ViewMgr.isOpen(k.Panel.ScenePanel)&&k.ViewMgr.getPanel(k.Panel.ScenePanel);"
            + "            if(!window.enterGame||(p&&p.stage&&p._imgHome&&p._imgHome.texture)){clear();return;}"
            + "            frame=requestAnimationFrame(ready);"
            + "          }catch(ignore){if(clear)clear();}"
            + "        }"
            + "        timeout=setTimeout(clear,2000);"
            + "        if(typeof requestAnimationFrame==='function'&&typeof cancelAnimationFrame==='function')frame=requestAnimationFrame(ready);"
            + "      }"
            + "    }"
            + "    return result;"
            + "  };"
            + "  loader.__mpBridge=true;"
            + "})(window.kdyg);"
            + "function stage(visible){window.__brinerixEntryScreen=!!visible;"
            + "var a=window.android;if(a&&typeof a.callAndroid==='function')a.callAndroid(JSON.stringify({msg:'entryScreen',visible:!!visible}));}"
            + "if(!m.prototype.__brinerixOwnsEntryLogo){"
            + "var suppressed,previousVisibility;"
            + "function restore(){if(suppressed){suppressed.visible=previousVisibility;suppressed=null;}}"
            + "function preferEntranceLogo(panel){var brand=panel&&panel._imgLogo;var loader=window.Loading&&window.Loading._imgLogo;"
            + "if(!brand||!brand.source||brand.visible===false||!loader||loader===brand){restore();return;}"
            + "if(suppressed!==loader){restore();suppressed=loader;previousVisibility=loader.visible;}loader.visible=false;}"
            + "var entranceOpened=m.prototype.onOpened,entranceClosed=m.prototype.onClosed;"
            + "if(typeof entranceOpened==='function'){"
            + "m.prototype.onOpened=function(){var result=entranceOpened.apply(this,arguments);preferEntranceLogo(this);return result;};"
            + "m.prototype.onClosed=function(){try{return typeof entranceClosed==='function'?entranceClosed.apply(this,arguments):undefined;}finally{restore();}};"
            + "m.prototype.__brinerixOwnsEntryLogo=true;}"
            + "if(k.ViewMgr&&k.Panel&&typeof k.ViewMgr.isOpen==='function'&&k.ViewMgr.isOpen(k.Panel.MainEntrancePanel))preferEntranceLogo(k.ViewMgr.getPanel(k.Panel.MainEntrancePanel));}"
            + "function style(p){if(!p)return;var logo=p._imgLogo;"
            + "if(logo){logo.top=18;logo.scaleX=logo.scaleY=.9;logo.horizontalCenter=0;}"
            + "var group=p._groupSelSer;if(!group)return;"
            + "group.alpha=1;"
            + "if(!p.__brinerixServerPlate&&window.eui&&typeof window.eui.Rect==='function'){"
            + "var plate=p.__brinerixServerPlate=new window.eui.Rect();"
            + "plate.width=328;plate.height=70;plate.x=plate.y=0;"
            + "plate.fillColor=0x0b647a;plate.fillAlpha=.9;"
            + "plate.strokeColor=0xadfff2;plate.strokeAlpha=1;plate.strokeWeight=2;"
            + "plate.ellipseWidth=plate.ellipseHeight=70;plate.touchEnabled=false;"
            + "group.addChildAt(plate,0);}"
            + "for(var i=0;i<group.numChildren;i++){var child=group.getChildAt(i);"
            + "if(typeof child.text==='string'){child.textColor=0xffffff;child.bold=true;"
            + "child.stroke=2;child.strokeColor=0x06465b;child.alpha=1;}}}"
            + "[m.prototype,e.prototype].forEach(function(proto){if(proto.__brinerixEntryStyled)return;"
            + "var original=proto.onOpened;if(typeof original!=='function')return;"
            + "proto.onOpened=function(){var result=original.apply(this,arguments);style(this);"
            + "if(this instanceof e)stage(true);return result;};"
            + "proto.__brinerixEntryStyled=true;});"
            + "if(!e.prototype.__brinerixEntryStage){"
            + "var closed=e.prototype.onClosed;"
            + "e.prototype.onClosed=function(){try{return typeof closed==='function'?closed.apply(this,arguments):undefined;}finally{stage(false);}};"
            + "e.prototype.__brinerixEntryStage=true;}"
            + "if(k.ViewMgr&&k.Panel){style(k.ViewMgr.getPanel(k.Panel.MainEntrancePanel));style(k.ViewMgr.getPanel(k.Panel.EntrancePanel));}"
            + "if(k.ViewMgr&&k.Panel&&typeof k.ViewMgr.isOpen==='function')stage(k.ViewMgr.isOpen(k.Panel.EntrancePanel));"
            + "return true;})()", null);
        }
        // Without login data the card is shown instead. The hook script above has still been
        // injected, so the entrance styling and the entryScreen signals work before login.
        if (loginData == null) showLogin();
        else try {
            // The script wraps _onMsgLoginNoticeList once. It puts a fixed notice first and drops
            // any earlier copy with the same id, clears is_push on all notices if the game is
            // already entered, and sets isNewPlayer to false only for the call; both values are
            // restored afterwards. Then it calls androidToJS with the onLogin JSON, which
            // JSONObject.quote turns into one escaped string literal. It returns false if the wrap
            // fails or androidToJS is missing.
            String javascript = "(function(){if(!((function(){'use strict';"
                + "var k=window.kdyg,l=k&&k.GameLaunch;"
                + "if(!l||typeof l._onMsgLoginNoticeList!=='function')return false;"
                + "if(l.__brinerixBetaNotice)return true;"
                + "var original=l._onMsgLoginNoticeList;"
                + "l._onMsgLoginNoticeList=function(event){"
                + "var data=event&&event.data;if(!data||!Array.isArray(data.notice_list))return original.apply(this,arguments);"
                + "var notice={id:53101,title:'BrineRix Beta',begin_time:0,end_time:4294967295,is_push:1,"
                + "content:'<font color=\"#1689b8\" size=\"26\">Bem-vindo ao BrineRix!</font>\\n\\n"
                + "<font color=\"#ed9b20\">VERSÃO BETA</font>\\n"
                + "O jogo está em desenvolvimento. Recursos, telas e balanceamento continuam recebendo ajustes.\\n\\n"
                + "Compras e pagamentos ainda não estão disponíveis.\\n\\n"
                + "Feche este anúncio, confira o servidor selecionado e toque em GO! para jogar.'};"
                + "var copied=Object.assign({},data,{notice_list:[notice].concat(data.notice_list.filter(function(n){return n.id!==53101;}))});"
                + "if(l._isEnterGame===true)copied.notice_list=copied.notice_list.map(function(n){return Object.assign({},n,{is_push:0});});"
                + "var previous=event.data,newPlayer=window.isNewPlayer;"
                + "try{event.data=copied;window.isNewPlayer=false;return original.apply(this,arguments);}"
                + "finally{event.data=previous;window.isNewPlayer=newPlayer;}"
                + "};l.__brinerixBetaNotice=true;return true;})())||typeof window.androidToJS!=='function')return false;"
                + "window.androidToJS(" + JSONObject.quote(new JSONObject()
                .put("msg", "onLogin")
                .put("result", "true")
                .put("uid", loginData.getString("uid"))
                .put("token", loginData.getString("token"))
                .put("lang", "pt").toString()) + ");return true;})()";
            // The session and the WebView are captured, so a false result only raises the failure
            // dialog if the same page and session are still current.
            int session = generation;
            WebView page = web;
            web.evaluateJavascript(javascript, result -> {
                if (!"true".equals(result) && session == generation && page == web
                    && !isDestroyed() && !isFinishing()) {
                    loadFailure("Não foi possível preparar a entrada. Tente recarregar a conexão.");
                }
            });
        } catch (Exception e) {
            showLogin();
        }
    }

    @Override
    public void onBackPressed() {
        // Before the game WebView exists, Back keeps its default behaviour.
        if (web == null) {
            super.onBackPressed();
            return;
        }
        new AlertDialog.Builder(this).setTitle("BrineRix Beta")
            .setItems(new String[] { "Continuar jogando", "Recarregar conexão", "Trocar conta", "Sair", "Diagnóstico do tutorial" }, (d, which) -> {
                if (which == 1 && web != null) web.loadUrl(PAGE);
                else if (which == 2) showStartup();
                else if (which == 3) finish();
                else if (which == 4) showTutorialDiagnostic();
            }).show();
    }

    private void showTutorialDiagnostic() {
        if (web == null) return;
        // The script returns the tutorial state as JSON text. If reading it throws, it returns
        // only the error name.
        web.evaluateJavascript(
            "(function(){try{var k=window.kdyg,g=k&&k.guide&&k.guide.GuideManager.getInstance(),t=g&&g._curTask,"
                + "p=k&&k.ViewMgr.getPanel(k.Panel.GuideForcePanel),s=t&&t._tasks&&t._tasks[t._step],"
                + "d=p&&p._data,a=d&&d.target;return JSON.stringify({version:'0.2.3',group:t&&t._groupId,step:t&&t._step,"
                + "recorded:g&&g.getRecordStep(),expectedTarget:s&&s.getCfg()&&s.getCfg().target,"
                + "targetHash:t&&t._targetHashCode,key:t&&t._key,touched:!!(s&&s._isTouched),"
                + "maskOpen:!!(k&&k.ViewMgr.isOpen(k.Panel.GuideForcePanel)),rootVisible:!!(p&&p._groupRoot&&p._groupRoot.visible),"
                + "fingerVisible:!!(p&&p._groupMove&&p._groupMove.visible),fingerEnabled:!!(p&&p._groupFinger&&p._groupFinger.touchEnabled),"
                + "targetOnStage:!!(a&&a.stage),skillModal:!!(k&&k.ViewMgr.isOpen(k.Panel.HeroUnLockSkillTipPanel)),"
                + "successModal:!!(k&&k.ViewMgr.isOpen(k.Panel.HeroCommonSuccessPanel))})}"
                + "catch(e){return JSON.stringify({diagnosticError:String(e.name)})}})()",
            result -> {
                try {
                    // evaluateJavascript delivers the returned string as a quoted JSON literal.
                    // nextValue unwraps it to the inner text, which is then parsed as an object.
                    // The version field is replaced with the installed package's versionName and
                    // the whole object is printed with an indent of two.
                    Object value = new JSONTokener(result).nextValue();
                    String text = new JSONObject(String.valueOf(value))
                        .put("version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName)
                        .toString(2);
                    if (!isDestroyed()) new AlertDialog.Builder(this)
                        .setTitle("Diagnóstico do tutorial").setMessage(text)
                        .setPositiveButton("Fechar", null).show();
                } catch (Exception e) {
                    // A null result, malformed text or a package lookup failure ends in a short
                    // toast instead of the dialog.
                    Toast.makeText(this, "Diagnóstico indisponível.", Toast.LENGTH_SHORT).show();
                }
            });
    }

    @Override
    protected void onPause() {
        // foreground is cleared before the WebView pauses, so the prefetch gate closes right away.
        foreground = false;
        if (web != null) web.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
        if (web != null) web.onResume();
        // Immersive mode is restored on every resume and again whenever the window regains focus.
        ImmersiveMode.restore(this);
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        if (focus) ImmersiveMode.restore(this);
    }

    @Override
    protected void onDestroy() {
        // Bumping the generation makes every pending callback, bridge message and prefetch check
        // see a stale session before the views and threads go away.
        generation++;
        loginData = null;
        if (accountCenter != null) {
            accountCenter.destroy();
            accountCenter = null;
        }
        hideLogin();
        gameFrame = null;
        foreground = false;
        // shutdownNow stops the scheduled prefetch loop and any queued startup or login work.
        assetWorker.shutdownNow();
        worker.shutdownNow();
        if (web != null) {
            web.removeJavascriptInterface("android");
            web.destroy();
            web = null;
        }
        // The process-wide service worker controller gets an empty client, so it no longer holds
        // this activity.
        ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient());
        super.onDestroy();
    }

    private final class Bridge {
        /**
         * The generation captured when the bridge was created. Any later session makes every
         * message from this bridge a no-op.
         */
        private final int createdAt = generation;

        @JavascriptInterface
        public void callAndroid(String raw) {
            // Runs on a WebView background thread. Null or oversized input above 8192 characters,
            // or input that is not a JSON object, is ignored before anything is posted.
            if (raw == null || raw.length() > 8192) return;
            JSONObject data;
            try { data = new JSONObject(raw); } catch (Exception ignored) { return; }
            String message = data.optString("msg");
            runOnUiThread(() -> {
                // The UI thread also checks that the WebView still exists and that its current URL
                // passes NetworkPolicy, so messages from a page that navigated elsewhere are
                // dropped.
                if (createdAt != generation || web == null || !NetworkPolicy.allowed(web.getUrl())) return;
                // login re-runs the injection and login hand-off. logout restarts the session.
                // mapIdle and entryScreen update state. pay only shows a toast. Any other msg is
                // ignored.
                if ("login".equals(message)) sendLogin();
                else if ("logout".equals(message)) showStartup();
                else if ("mapIdle".equals(message))
                    setMapIdle(data.optBoolean("visible", false));
                else if ("entryScreen".equals(message)) {
                    // A missing visible field counts as false, which hides the account center's
                    // entry controls unless the login card is showing.
                    entryScreenVisible = data.optBoolean("visible", false);
                    syncAccountCenter();
                }
                else if ("pay".equals(message)) Toast.makeText(MainActivity.this,
                    "Compras desativadas no beta.", Toast.LENGTH_LONG).show();
            });
        }
    }

    private final class HybridClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true cancels navigation to any URL that NetworkPolicy rejects. Allowed
            // URLs load inside the same WebView.
            return !NetworkPolicy.allowed(request.getUrl().toString());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // GET requests go through the content path, which may return null and fall back to the
            // network. Other methods are either passed to the network if allowed or answered with
            // the empty 403.
            WebResourceResponse response = "GET".equals(request.getMethod())
                ? interceptContent(request.getUrl().toString())
                : NetworkPolicy.allowed(request.getUrl().toString()) ? null : blocked();
            // A 503 from the content path means a required add-on could not be obtained. The
            // bottom strip then tells the player to use Back and reload the connection.
            if (response != null && response.getStatusCode() == 503)
                runOnUiThread(() -> {
                    if (progressText != null) {
                        progressText.setVisibility(View.VISIBLE);
                        progressText.setText("Falha ao obter um complemento. Confira internet/espaço e use Voltar → Recarregar conexão.");
                    }
                });
            return response;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The progress strip hides on every finished load, but only the main page on the
            // current WebView marks the entry as loaded.
            if (progressText != null) progressText.setVisibility(View.GONE);
            if (view == web && PAGE.equals(url)) {
                entryLoaded = true;
                if (mapIdle) schedulePrefetch();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every certificate error cancels the load and shows the failure dialog. No override
            // is offered.
            handler.cancel();
            loadFailure("Certificado de segurança inválido. A conexão foi bloqueada.");
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures raise the dialog. Errors on subresources are left to the
            // page.
            if (request.isForMainFrame()) loadFailure("Falha ao carregar o beta. Confira sua conexão.");
        }
    }
}

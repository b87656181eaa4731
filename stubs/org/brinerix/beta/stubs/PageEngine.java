/*
 * Stand-in for the WebView's page engine, which Robolectric does not have: it waits for the app's
 * work as a device's main thread would, finds the WebView, requests URLs through the app's
 * WebViewClient, reports a finished load and delivers the page's messages through the "android"
 * bridge.
 */
package org.brinerix.beta.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

public final class PageEngine {
    private PageEngine() {}

    /** Runs the main looper until done answers true, for at most twenty seconds. */
    public static void settle(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
        throw new AssertionError("Timed out");
    }

    /** The WebView in the activity's content, or null while there is none. */
    public static WebView web(Activity activity) {
        return find(activity.getWindow().getDecorView(), WebView.class, null);
    }

    /** The first view of type in root whose text or hint is text (any view when text is null), or null. */
    public static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.equals(String.valueOf(((TextView) root).getText()))
                || text.equals(String.valueOf(((TextView) root).getHint())))) return type.cast(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    public static WebResourceRequest request(String url, String method, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Requests url with GET through the WebViewClient, as the engine does for every load. */
    public static WebResourceResponse get(WebView web, String url) {
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url, "GET", false));
    }

    public static void finish(WebView web, String url) {
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    /** Delivers raw to the bridge's callAndroid, as the page's script does. */
    public static void send(WebView web, String raw) throws Exception {
        send(shadowOf(web).getJavascriptInterface("android"), raw);
    }

    public static void send(Object bridge, String raw) throws Exception {
        Method call = bridge.getClass().getMethod("callAndroid", String.class);
        call.setAccessible(true);
        call.invoke(bridge, raw);
    }
}

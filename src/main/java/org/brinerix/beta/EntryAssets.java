/*
 * Serves two fixed local entry images to the WebView and rewrites one game HTML page on its way
 * in. The constructor loads the bundled background once and fails if its VerifiedStore hash
 * differs from BACKGROUND_HASH. intercept answers only the background and logo paths, and
 * bootstrap passes the named page through EntryPresentation.bootstrap. The logo is drawn on its
 * first request and then cached.
 */
package org.brinerix.beta;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public final class EntryAssets {
    public static final String BACKGROUND_HASH = "7b47ec096c424594947a9af197d5aba2ff4b533c255ca073186a7b85993d4ae8";
    public static final String BACKGROUND = "/monster_foreign/local/android-entry/v2/login-background.png";
    public static final String LOGO = "/monster_foreign/local/android-entry/v2/logo.png";

    private final byte[] background;
    /**
     * Null until wordmark first runs, then holds the PNG bytes reused by every later request; it
     * is only touched inside the synchronized wordmark.
     */
    private byte[] logo;

    public EntryAssets(Context context) throws Exception {
        // The cap is 1 << 20 = 1,048,576 bytes, so a larger bundled file fails in read before any
        // hashing.
        background = read(context.getAssets().open("entry/login-background.png"), 1 << 20);
        if (!VerifiedStore.hash(new ByteArrayInputStream(background)).equals(BACKGROUND_HASH)) throw new IOException("Entry background differs");
    }

    private static byte[] read(InputStream input, int maximum) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] bytes = new byte[8192]; int count;
            while ((count = source.read(bytes)) != -1) {
                // The check runs before writing, so exactly maximum bytes pass; with maximum 8, 8
                // bytes held and count 1, 9 > 8 throws.
                if (output.size() + count > maximum) throw new IOException("Entry asset too large");
                output.write(bytes, 0, count);
            }
            return output.toByteArray();
        }
    }

    public WebResourceResponse intercept(String urlText) {
        // Null means this class does not answer the request, so other handling can take it.
        if (!NetworkPolicy.allowed(urlText)) return null;
        try {
            String path = new URI(urlText).getPath();
            byte[] body;
            if (BACKGROUND.equals(path)) body = background;
            else if (LOGO.equals(path)) body = wordmark();
            else return null;
            // Each call wraps the shared array in a new stream, so concurrent responses never
            // share a read position.
            return new WebResourceResponse("image/png", null, 200, "OK",
                    Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(body));
        } catch (Exception error) { return null; }
    }

    public WebResourceResponse bootstrap(String urlText, WebResourceResponse response) {
        // Null, non-200 or disallowed responses come back untouched.
        if (!NetworkPolicy.allowed(urlText) || response == null || response.getStatusCode() != 200) return response;
        try {
            String path = new URI(urlText).getPath();
            // Only the path of this fixed URL is compared, so the request's host and query do not
            // affect the match.
            String gamePath = new URI(NetworkPolicy.ORIGIN + "/monster_foreign/monster_foreign_en_xwlw_531_android_b.html").getPath();
            if (!path.equals(gamePath)) return response;
            // A page over 256 KiB throws here and falls through to the 503 below.
            String html = new String(read(response.getData(), 256 * 1024), StandardCharsets.UTF_8);
            html = EntryPresentation.bootstrap(html);
            response.setData(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
            return response;
        } catch (Exception error) {
            // The original response is not returned on failure, because its data stream may
            // already be partly consumed.
            return new WebResourceResponse("text/plain", "utf-8", 503, "Unavailable",
                    Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        }
    }

    private synchronized byte[] wordmark() {
        if (logo != null) return logo;
        int width = 492, height = 140;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Drawing uses doubled coordinates: text centred at x 480 lands at 6 + 480 × 0.5 = 246,
        // the middle of the 492-pixel width.
        canvas.translate(6f, 6f);
        canvas.scale(.5f, .5f);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD_ITALIC));
        paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(132);
        // This shrinks the text to at most 860 units (430 pixels after halving) and never
        // stretches it, since the factor is capped at 1.
        paint.setTextScaleX(Math.min(1f, 860f / paint.measureText("BrineRix")));
        // The wide white stroke, then the narrower dark stroke, then the gradient fill are drawn
        // in that order, each covering the last, which leaves a two-tone outline.
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(25); paint.setColor(0xffffffff);
        canvas.drawText("BrineRix", 480, 158, paint);
        paint.setStrokeWidth(16); paint.setColor(0xff133756);
        canvas.drawText("BrineRix", 480, 158, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(0, 45, 0, 165,
                new int[]{0xffffed8b, 0xffffcb36, 0xfff5a41c}, null, Shader.TileMode.CLAMP));
        canvas.drawText("BrineRix", 480, 158, paint);
        paint.setShader(null); paint.setTextScaleX(1); paint.setTextSize(29);
        paint.setColor(0xffeaffff); paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        paint.setShadowLayer(3, 0, 2, 0xff19496b);
        canvas.drawText("SUA JORNADA COMEÇA AQUI", 480, 211, paint);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        logo = output.toByteArray();
        // The bitmap can be released because only the compressed bytes are kept.
        bitmap.recycle();
        return logo;
    }
}

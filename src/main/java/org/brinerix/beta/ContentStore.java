package org.brinerix.beta;

import android.content.Context;
import android.os.SystemClock;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ContentStore {
    private static final Pattern RELEASE = Pattern.compile("[a-z0-9-]{1,64}");
    private static final Pattern MIME = Pattern.compile("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+");
    private static final Pattern CRC = Pattern.compile("[a-f0-9]{1,8}");
    private static final String UI = "/monster_foreign/resource/assets/gameui/";
    private static final String[] WARM = {
        "assets/gameui/46_explore/explore_bg.jpg",
        "assets/gameui/46_explore/explore_0000.png",
        "assets/gameui/46_explore/explore_0006.png",
        "assets/gameui/29_arena/bg_arena_0004.png",
        "assets/gameui/46_explore/explore_s_0000.png",
        "assets/gameui/46_explore/explore_s_0006.png",
        "assets/gameui/46_explore/explore_bg_04.png",
        "assets/gameui/9_hero/bg_hero_0042.png",
        "assets/gameui/48_maze/maze_bg_light2.png",
        "assets/gameui/27_park/bg_park_0002.png",
        "assets/gameui/29_arena/bg_arena_0020.png",
        "assets/gameui/48_maze/maze_bg_vine.png",
        "assets/gameui/11_role/5.16/bg_role_0028.jpg",
        "assets/gameui/11_role/5.16/bg_role_0029.png",
        "assets/gameui/11_role/5.16/bg_role_0030.png",
        "assets/gameui/11_role/5.16/bg_role_0031.png",
        "assets_pt/gameui/11_role/5.16/bg_word_role_0006.png",
        "assets_pt/gameui/11_role/5.16/bg_word_role_0007.png",
        "assets_pt/gameui/11_role/5.16/bg_word_role_0008.png",
        "assets_pt/gameui/11_role/5.16/bg_word_role_0009.png",
        "assets_pt/gameui/11_role/5.16/bg_word_role_0010.png",
        "assets_pt/gameui/11_role/icon_word_role_0014.png",
        "assets_pt/gameui/11_role/icon_word_role_0015.png",
        "assets_pt/gameui/11_role/icon_word_role_0016.png",
        "assets_pt/gameui/11_role/icon_word_role_0017.png",
        "assets_pt/gameui/11_role/icon_word_role_0018.png",
        "assets_pt/gameui/11_role/icon_word_role_0019.png",
        "assets_pt/gameui/11_role/icon_word_role_0020.png",
    };
    private final String prefix;
    private final String csp;
    private final VerifiedStore store;
    public final String release;
    private final Map<String, VerifiedStore.Entry> routes = new HashMap<>();
    private final List<String> recent = new ArrayList<>();
    private final List<VerifiedStore.Entry> prefetch = new ArrayList<>();
    private final AtomicInteger foregroundLoads = new AtomicInteger();
    private final ModeImages images = new ModeImages();
    private int warmIndex;
    private int prefetchIndex;
    private volatile long lastForegroundLoad;

    private static boolean modeImage(String path) {
        return path.startsWith(UI)
            || path.startsWith("/monster_foreign/resource/assets/icon/")
            || path.startsWith("/monster_foreign/resource/assets_pt/gameui/")
            || path.startsWith("/monster_foreign/resource/assets_pt/icon/");
    }

    public void trimImages() { images.clear(); }

    public ContentStore(Context context, VerifiedStore.Progress progress) throws Exception {
        byte[] manifest = read(context.getAssets().open("content/manifest.json"), 16 << 20);
        String expected = new String(read(context.getAssets().open("content/manifest.sha256"), 128), StandardCharsets.US_ASCII).trim();
        if (!VerifiedStore.hash(new ByteArrayInputStream(manifest)).equals(expected)) throw new IOException("Manifest integrity failed");
        JSONObject root = new JSONObject(new String(manifest, StandardCharsets.UTF_8));
        if (root.getInt("format") != 1 || !NetworkPolicy.ORIGIN.equals(root.getString("origin"))) throw new IOException("Unsupported manifest");
        release = root.getString("release");
        if (!RELEASE.matcher(release).matches()) throw new IOException("Invalid release");
        prefix = "/content/" + release + "/objects/";
        if (!prefix.equals(root.getString("object_prefix"))) throw new IOException("Invalid object prefix");
        csp = root.getString("csp");
        JSONObject resources = root.getJSONObject("resources");
        if (resources.length() > 60000) throw new IOException("Manifest too large");
        for (Iterator<String> keys = resources.keys(); keys.hasNext();) {
            String path = keys.next();
            if (!safePath(path)) throw new IOException("Unsafe manifest path");
            JSONObject item = resources.getJSONObject(path);
            VerifiedStore.Entry entry = new VerifiedStore.Entry(item.getString("sha256"), item.getLong("bytes"), item.getString("mime"), item.getBoolean("embedded"));
            if (!MIME.matcher(entry.mime).matches()) throw new IOException("Unsafe MIME");
            add(path, entry);
            if (!item.isNull("crc")) {
                String crc = item.getString("crc");
                int dot = path.lastIndexOf('.');
                if (!CRC.matcher(crc).matches() || dot < 0) throw new IOException("Invalid CRC");
                add(path.substring(0, dot) + '_' + crc + path.substring(dot), entry);
            }
        }
        JSONArray ready = root.optJSONArray("prefetch");
        if (ready != null) {
            Set<String> hashes = new HashSet<>(); long total = 0;
            if (ready.length() > 96) throw new IOException("Prefetch plan too large");
            for (int i = 0; i < ready.length(); i++) {
                VerifiedStore.Entry entry = routes.get(ready.getString(i));
                if (entry == null || entry.embedded || entry.size > 512 * 1024 || !hashes.add(entry.hash)) throw new IOException("Invalid prefetch item");
                total += entry.size;
                if (total > 5 * 1024 * 1024) throw new IOException("Prefetch budget exceeded");
                prefetch.add(entry);
            }
        }
        store = new VerifiedStore(new File(context.getFilesDir(), "verified-content/objects"),
            object -> context.getAssets().open("content/objects/" + object), this::download, progress);
    }

    private void add(String path, VerifiedStore.Entry entry) throws IOException {
        VerifiedStore.Entry old = routes.put(path, entry);
        if (old != null && !old.hash.equals(entry.hash)) throw new IOException("Resource alias conflict");
    }

    public static boolean safePath(String path) {
        return path != null && path.startsWith("/monster_foreign/") && path.length() < 4096 && !path.contains("\\") && !path.contains("//") && !path.contains("\u0000") && !path.contains("/../") && !path.contains("/./") && !path.endsWith("/..") && !path.endsWith("/.");
    }

    private static byte[] read(InputStream input, int max) throws IOException {
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024]; int count;
            while ((count = source.read(buffer)) != -1) { if (output.size() + count > max) throw new IOException("Input too large"); output.write(buffer, 0, count); }
            return output.toByteArray();
        }
    }

    private VerifiedStore.Download download(String path, long offset) throws IOException {
        return download(path, offset, false);
    }

    private VerifiedStore.Download download(String path, long offset, boolean foreground) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(NetworkPolicy.ORIGIN + prefix + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(foreground ? 2000 : 15000);
        connection.setReadTimeout(foreground ? 1800 : 30000);
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
        try {
            int status = connection.getResponseCode();
            long total = connection.getContentLengthLong();
            long start = 0;
            if (status == 206) {
                Matcher range = Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)")
                    .matcher(String.valueOf(connection.getHeaderField("Content-Range")));
                if (!range.matches()) throw new IOException("Missing Content-Range");
                start = Long.parseLong(range.group(1));
                long end = Long.parseLong(range.group(2));
                total = Long.parseLong(range.group(3));
                if (end < start || end >= total || end - start + 1 != connection.getContentLengthLong()) throw new IOException("Invalid Content-Range");
            }
            if (status != 200 && status != 206) throw new IOException("Content HTTP " + status);
            return new VerifiedStore.Download(connection.getInputStream(), status, start, total, connection::disconnect);
        } catch (Exception error) { connection.disconnect(); throw new IOException("Content download failed", error); }
    }

    public WebResourceResponse intercept(String urlText) {
        if (!NetworkPolicy.allowed(urlText)) return response(403, "Blocked", null);
        try {
            String path = new URI(urlText).getPath();
            if (!path.startsWith("/monster_foreign/")) return null;
            synchronized (recent) {
                if (recent.size() == 30) recent.remove(0); recent.add(path);
            }
            if (!safePath(path)) return response(404, "Not Found", null);
            VerifiedStore.Entry entry = routes.get(path);
            if (entry == null) return response(404, "Not Found", null);
            Map<String, String> headers = new HashMap<>();
            headers.put("X-Content-Type-Options", "nosniff"); headers.put("Cache-Control", "no-store");
            headers.put("Content-Security-Policy", csp); headers.put("Access-Control-Allow-Origin", NetworkPolicy.ORIGIN);
            foregroundLoads.incrementAndGet();
            try {
                InputStream input = modeImage(path) ? images.open(store, entry) : store.open(entry);
                boolean text = entry.mime.startsWith("text/") || entry.mime.contains("javascript") || entry.mime.contains("json");
                return new WebResourceResponse(entry.mime, text ? "UTF-8" : null, 200, "OK", headers, input);
            } finally {
                lastForegroundLoad = SystemClock.elapsedRealtime();
                foregroundLoads.decrementAndGet();
            }
        } catch (Exception error) { return response(503, "Content unavailable", null); }
    }

    public boolean prefetchNext(BooleanSupplier idle) {
        return prefetchNext(idle, () -> true);
    }

    public synchronized boolean prefetchNext(BooleanSupplier idle, BooleanSupplier networkAllowed) {
        if (warmIndex >= WARM.length && prefetchIndex >= prefetch.size()) return false;
        BooleanSupplier ready = () -> idle.getAsBoolean()
            && foregroundLoads.get() == 0 && SystemClock.elapsedRealtime() - lastForegroundLoad >= 750;
        if (!ready.getAsBoolean()) return true;
        if (warmIndex < WARM.length) {
            for (int done = 0; done < 4 && warmIndex < WARM.length && ready.getAsBoolean(); done++) {
                VerifiedStore.Entry entry = routes.get("/monster_foreign/resource/" + WARM[warmIndex++]);
                if (entry == null || !entry.embedded || entry.size > 192 * 1024 || !entry.mime.startsWith("image/")) continue;
                try { InputStream ignored = images.open(store, entry); if (ignored != null) ignored.close(); } catch (IOException ignored) {}
            }
            return true;
        }
        BooleanSupplier fetchReady = () -> ready.getAsBoolean() && networkAllowed.getAsBoolean();
        if (!fetchReady.getAsBoolean()) return true;
        try {
            if (store.prefetch(prefetch.get(prefetchIndex), (path, offset) -> download(path, offset, true), fetchReady)) prefetchIndex++;
        } catch (IOException ignored) {
            if (fetchReady.getAsBoolean()) prefetchIndex++;
        }
        return prefetchIndex < prefetch.size();
    }

    private static WebResourceResponse response(int code, String reason, InputStream body) {
        return new WebResourceResponse("text/plain", "UTF-8", code, reason, Collections.emptyMap(),
            body == null ? new ByteArrayInputStream(reason.getBytes(StandardCharsets.UTF_8)) : body);
    }

    public long embeddedHits() { return store.embeddedHits.get(); }
    public long diskHits() { return store.diskHits.get(); }
    public long downloads() { return store.downloads.get(); }
    public String recentContentPaths() { synchronized (recent) { return recent.toString(); } }
}

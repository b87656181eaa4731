package org.brinerix.beta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Map<String, byte[]> assets = new HashMap<>();
    private final List<Long> offsets = new ArrayList<>();
    private final List<VerifiedStore.Download> answers = new ArrayList<>();
    private final VerifiedStore.Transport transport = (hash, offset) -> { offsets.add(offset); return answers.remove(0); };

    private static String hash(byte[] bytes) throws IOException { return VerifiedStore.hash(new ByteArrayInputStream(bytes)); }

    private static byte[] bytes(int size, int seed) {
        byte[] bytes = new byte[size];
        Arrays.fill(bytes, (byte) seed);
        return bytes;
    }

    private VerifiedStore store() throws IOException {
        return new VerifiedStore(folder.newFolder(), hash -> {
            if (!assets.containsKey(hash)) throw new FileNotFoundException(hash);
            return new ByteArrayInputStream(assets.get(hash));
        }, transport, (done, total) -> {});
    }

    private void answer(int status, long start, long total, byte[] body) {
        answers.add(new VerifiedStore.Download(new ByteArrayInputStream(body), status, start, total, () -> {}));
    }

    private static byte[] read(InputStream in) throws IOException { try (InputStream stream = in) { return stream.readAllBytes(); } }

    @Test
    public void entryTakesOnlyLowercaseHashesAndSizesUpTo64MiB() throws IOException {
        String hash = hash(bytes(1, 1));
        new VerifiedStore.Entry(hash, 64L << 20, "image/png", false);
        for (String bad : new String[] {null, hash.toUpperCase(), hash.substring(1), hash + "0"})
            assertThrows(IllegalArgumentException.class, () -> new VerifiedStore.Entry(bad, 1, "image/png", false));
        for (long size : new long[] {0, (64L << 20) + 1})
            assertThrows(IllegalArgumentException.class, () -> new VerifiedStore.Entry(hash, size, "image/png", false));
    }

    @Test
    public void embeddedAssetsMustMatchTheirHashAndSize() throws IOException {
        VerifiedStore store = store();
        byte[] small = bytes(100, 1), large = bytes(200 * 1024, 2);
        VerifiedStore.Entry smallEntry = new VerifiedStore.Entry(hash(small), small.length, "image/png", true);
        VerifiedStore.Entry largeEntry = new VerifiedStore.Entry(hash(large), large.length, "image/png", true);
        for (byte[] wrong : new byte[][] {bytes(100, 3), bytes(99, 1), bytes(101, 1)}) {
            assets.put(smallEntry.hash, wrong);
            assertThrows(IOException.class, () -> store.open(smallEntry));
        }
        assets.put(largeEntry.hash, bytes(200 * 1024, 3));
        assertThrows(IOException.class, () -> store.open(largeEntry));
        assets.put(largeEntry.hash, large);
        assertArrayEquals(large, read(store.open(largeEntry)));
    }

    @Test
    public void transferRefusesOtherRangesAndWrongLengthsAndResumesThePart() throws IOException {
        byte[] data = bytes(64, 4);
        VerifiedStore.Entry entry = new VerifiedStore.Entry(hash(data), data.length, "image/png", false);
        answer(206, 8, 64, Arrays.copyOfRange(data, 8, 64));
        answer(206, 8, 64, Arrays.copyOfRange(data, 8, 64));
        assertThrows(IOException.class, () -> store().open(entry));
        answer(200, 0, 64, Arrays.copyOf(data, 65));
        answer(200, 0, 64, Arrays.copyOf(data, 65));
        assertThrows(IOException.class, () -> store().open(entry));
        offsets.clear();
        answer(200, 0, 64, Arrays.copyOf(data, 40));
        answer(206, 40, 64, Arrays.copyOfRange(data, 40, 64));
        assertArrayEquals(data, read(store().open(entry)));
        assertEquals(Arrays.asList(0L, 40L), offsets);
    }

    @Test
    public void wrongDigestIsQuarantinedAndRetriedFromZero() throws IOException {
        byte[] data = bytes(64, 5);
        VerifiedStore.Entry entry = new VerifiedStore.Entry(hash(data), data.length, "image/png", false);
        VerifiedStore store = store();
        answer(200, 0, 64, bytes(64, 6));
        answer(200, 0, 64, data);
        assertArrayEquals(data, read(store.open(entry)));
        assertEquals(Arrays.asList(0L, 0L), offsets);
        assertEquals(1, store.downloads.get());
        File[] rejected = folder.getRoot().listFiles()[0].listFiles((dir, name) -> name.startsWith(entry.hash + ".part.rejected-"));
        assertEquals(1, rejected.length);
    }

    @Test
    public void prefetchRefusesWhileNotAllowedAndForEmbeddedEntries() throws IOException {
        byte[] data = bytes(64, 7);
        VerifiedStore store = store();
        assertFalse(store.prefetch(new VerifiedStore.Entry(hash(data), 64, "image/png", true), transport, () -> true));
        VerifiedStore.Entry entry = new VerifiedStore.Entry(hash(data), 64, "image/png", false);
        assertFalse(store.prefetch(entry, transport, () -> false));
        assertTrue(offsets.isEmpty());
        answer(200, 0, 64, data);
        assertTrue(store.prefetch(entry, transport, () -> true));
        assertEquals(1, store.downloads.get());
    }

    @Test
    public void safePathTakesOnlyPlainGamePaths() {
        assertTrue(ContentStore.safePath("/monster_foreign/resource/a.png"));
        for (String bad : new String[] {null, "/other/a.png", "/monster_foreign//a.png", "/monster_foreign/a\\b.png",
                "/monster_foreign/a/../b.png", "/monster_foreign/a/./b.png", "/monster_foreign/a/..", "/monster_foreign/a/.",
                "/monster_foreign/a\u0000.png", "/monster_foreign/" + "a".repeat(4096)})
            assertFalse(bad, ContentStore.safePath(bad));
    }

    @Test
    public void networkPolicyAllowsOnlyTheHttpsOrigin() {
        assertTrue(NetworkPolicy.allowed("https://GAME-HOST.example/a"));
        assertTrue(NetworkPolicy.allowed("https://game-host.example:443/a"));
        for (String bad : new String[] {"http://game-host.example/a", "https://other.example/a", "https://user@game-host.example/a",
                "https://game-host.example:8443/a", "https://game-host.example.other/a", "not a url", null})
            assertFalse(bad, NetworkPolicy.allowed(bad));
    }

    @Test
    public void bootstrapNeedsEachFragmentOnceAndReplacesBoth() {
        String bg = "loadBg : \"\", loginBg : \"\"", logo = "logo: \"resource/assets/logo001.png\"";
        assertThrows(IllegalArgumentException.class, () -> EntryPresentation.bootstrap(bg));
        assertThrows(IllegalArgumentException.class, () -> EntryPresentation.bootstrap(logo));
        assertThrows(IllegalArgumentException.class, () -> EntryPresentation.bootstrap(bg + logo + bg));
        assertThrows(IllegalArgumentException.class, () -> EntryPresentation.bootstrap(bg + logo + logo));
        assertEquals("{loadBg : \"local/android-entry/v2/login-background.png\", loginBg : \"local/android-entry/v2/login-background.png\","
            + " logo: \"local/android-entry/v2/logo.png\"}", EntryPresentation.bootstrap("{" + bg + ", " + logo + "}"));
    }

    @Test
    public void entryAssetsAnswerOnlyTheirPathsAndPassOtherResponsesThrough() throws Exception {
        EntryAssets entry = new EntryAssets(RuntimeEnvironment.getApplication());
        assertNull(entry.intercept("http://game-host.example" + EntryAssets.BACKGROUND));
        assertNull(entry.intercept("https://game-host.example/monster_foreign/local/android-entry/v2/other.png"));
        WebResourceResponse missing = new WebResourceResponse("text/html", "utf-8", 404, "Not Found", Collections.emptyMap(), null);
        assertSame(missing, entry.bootstrap(StartTest.PAGE, missing));
        WebResourceResponse other = new WebResourceResponse("text/html", "utf-8", 200, "OK", Collections.emptyMap(), null);
        assertSame(other, entry.bootstrap("https://game-host.example/monster_foreign/other.html", other));
        assertSame(other, entry.bootstrap("https://other.example/monster_foreign/monster_foreign_en_xwlw_531_android_b.html", other));
        byte[] large = ("loadBg : \"\", loginBg : \"\" logo: \"resource/assets/logo001.png\"" + " ".repeat(256 * 1024)).getBytes(StandardCharsets.UTF_8);
        WebResourceResponse page = new WebResourceResponse("text/html", "utf-8", 200, "OK", Collections.emptyMap(), new ByteArrayInputStream(large));
        assertEquals(503, entry.bootstrap(StartTest.PAGE, page).getStatusCode());
    }

    @Test
    public void modeImagesEvictPast2MiBAndPassOtherEntriesToTheStore() throws IOException {
        VerifiedStore store = store();
        ModeImages images = new ModeImages();
        List<VerifiedStore.Entry> entries = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            byte[] image = bytes(192 * 1024, i);
            assets.put(hash(image), image);
            entries.add(new VerifiedStore.Entry(hash(image), image.length, "image/png", true));
            read(images.open(store, entries.get(i)));
        }
        assertEquals(10 * 192 * 1024, images.size());
        read(images.open(store, entries.get(10)));
        assertEquals(11, store.embeddedHits.get());
        read(images.open(store, entries.get(0)));
        assertEquals(12, store.embeddedHits.get());

        images.clear();
        byte[] large = bytes(192 * 1024 + 1, 20), text = bytes(10, 21);
        assets.put(hash(large), large);
        assets.put(hash(text), text);
        assertArrayEquals(large, read(images.open(store, new VerifiedStore.Entry(hash(large), large.length, "image/png", true))));
        assertArrayEquals(text, read(images.open(store, new VerifiedStore.Entry(hash(text), text.length, "text/plain", true))));
        assertEquals(0, images.size());
    }
}

/*
 * Exercises the activity's on-demand content path end to end: before each test the files of
 * stubs/content are copied into a temporary folder that a GameServer serves, the activity is
 * started, and game asset URLs are fetched through its WebView with PageEngine. Assertions compare
 * the bytes returned, the counters of the activity's ContentStore and the server's request log.
 * The cases cover reuse from disk, resuming a partial object with a byte range, refusing bytes
 * whose digest does not match their name, and the idle prefetch loop on unmetered and metered
 * networks.
 */
package org.brinerix.beta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ScheduledFuture;

import org.brinerix.beta.stubs.GameServer;
import org.brinerix.beta.stubs.PageEngine;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Name of one object in stubs/content; the served copy, the stored copy and the partial file
     * all use it as their file name.
     */
    private static final String HERO = "ef7e266e5de9830edc80e2c983e11bb23f465e97da1bca6348904a975113e907";
    private static final String HERO_URL = "https://game-host.example/monster_foreign/resource/assets/gameui/9_hero/bg_hero_0001.png";
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * A per-test copy, so a test can rewrite an object without touching stubs/content.
     */
    private File served;
    private GameServer server;
    private MainActivity activity;
    private WebView web;
    private ContentStore content;

    @Before
    public void start() throws Exception {
        served = folder.newFolder();
        for (File object : new File("stubs/content").listFiles()) Files.copy(object.toPath(), new File(served, object.getName()).toPath());
        server = GameServer.start(served);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = StartTest.started(activity);
        // The activity's field named content, read so tests can check its download, disk-hit and
        // embedded-hit counters.
        content = StartTest.field(activity, "content");
    }

    @After
    public void stop() throws Exception { server.close(); }

    /**
     * Reads the expected bytes from the served copy, so a test that overwrites it compares against
     * what the server will send.
     */
    private byte[] hero() throws Exception { return Files.readAllBytes(new File(served, HERO).toPath()); }

    /**
     * Where the store keeps objects under the app's files directory; a name ending in .part holds
     * an unfinished download.
     */
    private File stored(String name) { return new File(activity.getFilesDir(), "verified-content/objects/" + name); }

    @Test
    public void objectIsDownloadedOnDemandThenServedFromDisk() throws Exception {
        assertArrayEquals(hero(), StartTest.body(PageEngine.get(web, HERO_URL)));
        // The first request has to fetch the object, which counts as one download.
        assertEquals(1, content.downloads());
        // Waits until the download status line shows the 0 / 0 KB text before asking again.
        PageEngine.settle(() -> PageEngine.find(activity.getWindow().getDecorView(), TextView.class, "Baixando complemento: 0 / 0 KB") != null);
        assertArrayEquals(hero(), StartTest.body(PageEngine.get(web, HERO_URL)));
        // The repeat is answered from disk: one disk hit, and the server log still holds a single
        // request.
        assertEquals(1, content.diskHits());
        assertEquals(1, server.log.size());
    }

    @Test
    public void halfWrittenPartIsResumedWithARange() throws Exception {
        byte[] hero = hero();
        // Leaves the first 50 bytes as a partial file, as an interrupted download would.
        Files.write(stored(HERO + ".part").toPath(), Arrays.copyOf(hero, 50));
        assertArrayEquals(hero, StartTest.body(PageEngine.get(web, HERO_URL)));
        // Exactly one request reaches the server, carrying the range bytes=50-, so only the
        // missing tail is fetched and joined to the 50 stored bytes.
        assertEquals(Arrays.asList("GET game-host.example/content/beta-0-2-4/objects/" + HERO + " bytes=50-"), server.log);
    }

    @Test
    public void objectWhoseBytesDifferFromItsHashIsNotServed() throws Exception {
        byte[] wrong = hero();
        // Flipping the low bit of the last byte keeps the length but changes the digest.
        wrong[wrong.length - 1] ^= 1;
        Files.write(new File(served, HERO).toPath(), wrong);
        // The WebView gets a 503, nothing is stored under the hash and the download counter stays
        // at zero.
        assertEquals(503, PageEngine.get(web, HERO_URL).getStatusCode());
        assertFalse(stored(HERO).exists());
        assertEquals(0, content.downloads());
    }

    /** Loads the page, reports the idle map and lets the player be idle past the loop's waits. */
    private ScheduledFuture<?> idleOn(int network) throws Exception {
        // Sets the active network type, which the prefetch loop consults before it downloads.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, network, 0, true, NetworkInfo.State.CONNECTED));
        PageEngine.get(web, StartTest.PAGE);
        PageEngine.finish(web, StartTest.PAGE);
        // After this message and two seconds of main-looper time the activity must hold the loop
        // in assetTask.
        PageEngine.send(web, "{\"msg\":\"mapIdle\",\"visible\":true}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ScheduledFuture<?> loop = StartTest.field(activity, "assetTask");
        assertNotNull(loop);
        return loop;
    }

    @Test
    public void prefetchLoopWarmsImagesThenDownloadsThePlan() throws Exception {
        ScheduledFuture<?> loop = idleOn(ConnectivityManager.TYPE_WIFI);
        long hits = content.embeddedHits();
        // The loop cancels its own future when it is done; until then the test keeps settling.
        PageEngine.settle(loop::isCancelled);
        // Two images warmed from the embedded set and two objects downloaded.
        assertEquals(hits + 2, content.embeddedHits());
        assertEquals(2, content.downloads());
        // Asking for a warmed image adds no embedded hit, so it is answered from what the loop
        // already loaded.
        PageEngine.get(web, StartTest.IMAGE + ".png");
        assertEquals(hits + 2, content.embeddedHits());
    }

    @Test
    public void prefetchLoopDownloadsNothingOnAMeteredNetwork() throws Exception {
        idleOn(ConnectivityManager.TYPE_MOBILE);
        long hits = content.embeddedHits();
        // On mobile the loop still warms the two images; the test then waits nine real seconds,
        // and no download happens and the server sees no request.
        PageEngine.settle(() -> content.embeddedHits() == hits + 2);
        Thread.sleep(9000);
        assertEquals(0, content.downloads());
        assertTrue(server.log.isEmpty());
    }
}

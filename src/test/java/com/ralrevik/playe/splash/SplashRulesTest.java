/*
 * Tests two parts of the splash feature: how SplashController picks the next entry from a rotation
 * stored through PlayeStorage, and how SplashContentsDownloadTask stores, keeps or removes that
 * rotation after fetching a list from a local HttpServer. Entry times are seconds since the epoch,
 * and in these tests a zero start or expiry means no limit on that side. The download test points
 * the current region's cartImageUrl at the local server and restores it afterwards, because the
 * region object is shared across tests.
 */
package com.ralrevik.playe.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ralrevik.content.PlayeStorage;
import com.ralrevik.content.model.ContentEntry;
import com.ralrevik.content.model.ContentRotation;
import com.ralrevik.playe.splash.SplashContentsDownloadTask.Status;
import com.ralrevik.region2.CountryItem;
import com.ralrevik.region2.RegionManager;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which stored splash entry a start shows, and what a downloaded rotation list does to the stored one. */
@RunWith(RobolectricTestRunner.class)
public class SplashRulesTest {
    /**
     * Builds an entry with the given window and weight; every entry gets the same image URL, so
     * the tests tell entries apart by their times.
     */
    private static ContentEntry entry(long start, long expiry, int weight) {
        ContentEntry e = new ContentEntry();
        e.imageUrl = "https://tv3.service.example/images/x.png";
        e.startTimeInSeconds = start;
        e.expiryTimeInSeconds = expiry;
        e.weight = weight;
        return e;
    }

    private static ContentRotation rotation(String type, ContentEntry... entries) {
        ContentRotation r = new ContentRotation();
        r.rotation = type;
        r.entries = new ArrayList<>(java.util.Arrays.asList(entries));
        return r;
    }

    @Test
    public void rotationPicksNextValidEntryAndKeepsItsIndex() {
        // Seconds, to match the entry fields.
        long now = System.currentTimeMillis() / 1000;
        // round-robin from index 0: entry 1 has expired, so 2; then it wraps to 0
        ContentRotation rr = rotation("Round-Robin", entry(0, 0, 1), entry(0, now - 10, 1), entry(now - 10, 0, 1));
        rr.currentIndex = "0";
        PlayeStorage.saveSplashData(rr);
        // Each pick writes the advanced index back to storage, so the next call starts from where
        // the previous one stopped.
        assertEquals(now - 10, SplashController.getNextSplashContent().startTimeInSeconds);
        assertEquals("2", PlayeStorage.getSplashData().currentIndex);
        assertEquals(0, SplashController.getNextSplashContent().startTimeInSeconds);
        assertEquals("0", PlayeStorage.getSplashData().currentIndex);
        // random: only valid entries with a weight can be drawn
        PlayeStorage.saveSplashData(rotation("random", entry(0, now - 10, 5), entry(0, 0, 0), entry(now + 3600, 0, 5), entry(0, now + 3600, 1)));
        for (int i = 0; i < 5; i++) {
            assertEquals(now + 3600, SplashController.getNextSplashContent().expiryTimeInSeconds);
        }
    }

    @Test
    public void downloadStoresNewerListOnlyAndKeepsItOnBadJson() throws Exception {
        // A one-element array lets the handler lambda read whatever body each step sets, since a
        // captured local must be effectively final.
        String[] body = {null};
        // Port 0 lets the system choose a free port, read back through getAddress when the URL is
        // built.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/app/api/splashlist", x -> {
            byte[] b = body[0].getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        http.start();
        CountryItem region = RegionManager.getInstance().getRegion();
        String url = region.cartImageUrl;
        // The task builds its request from this field, so the server's context path is this base
        // followed by api/splashlist.
        region.cartImageUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/app/";
        try {
            String list = "{\"rotation\":\"random\",\"lastUpdateDate\":%d,\"contents\":[%s]}";
            String one = "{\"url\":\"http://127.0.0.1:1/a.png\",\"randomWeight\":2}";
            // First list, version 5, with two entries: it is stored.
            body[0] = String.format(list, 5, one + "," + one);
            // doInBackground is called directly on the test thread with a null constructor
            // argument, so no executor or post-execution step is involved.
            assertSame(Status.NEW_JSON_AVAILABLE, new SplashContentsDownloadTask(null).doInBackground());
            assertEquals(2, PlayeStorage.getSplashData().entries.size());
            body[0] = String.format(list, 5, one);   // same version: the stored list stays
            assertSame(Status.JSON_NO_CHANGE, new SplashContentsDownloadTask(null).doInBackground());
            // Truncated JSON fails and leaves the two stored entries untouched.
            body[0] = "{\"rotation\":\"random\",\"contents\":{";
            assertSame(Status.FAILED, new SplashContentsDownloadTask(null).doInBackground());
            assertEquals(2, PlayeStorage.getSplashData().entries.size());
            body[0] = String.format(list, 6, "");   // no entries: the stored list is removed
            assertSame(Status.JSON_REMOVED, new SplashContentsDownloadTask(null).doInBackground());
            assertEquals(null, PlayeStorage.getSplashData());
        } finally {
            region.cartImageUrl = url;
            http.stop(0);
        }
    }
}

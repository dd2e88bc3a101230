/*
 * Tests the content cache's rules through its storage classes and the page's "Android" calls.
 * CacheDirectory volumes are faked with ShadowStatFs block counts to check the free-space
 * threshold, the reservations findWritable keeps, and how a volume is picked. The page's file
 * calls must refuse "..", and md5 must track file changes without leaking descriptors. A loopback
 * HttpServer makes downloads fail or hang, so the test can see them end as errored or aborted.
 */
package com.brivira.breezeplayer2;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Where the content cache puts files, what it refuses, and how its downloads end. */
public class ContentCacheRulesTest extends PlayerTest {
    /**
     * Makes a cache volume under the app's cache dir whose StatFs reports 100 blocks,
     * availableBlocks of them free; without registerStats, StatFs would read 0 for the path.
     */
    private CacheDirectory volume(String name, int availableBlocks) {
        File root = new File(app.getCacheDir(), name);
        root.mkdirs();
        ShadowStatFs.registerStats(root, 100, availableBlocks, availableBlocks);
        return new CacheDirectory(root);
    }

    /**
     * With 100 blocks, 5 free is exactly 5% and refused, while 6 passes, so the free share must be
     * strictly above 5%.
     */
    @Test
    public void writesNeedMoreThanFivePercentFreeAfterWhatIsReserved() {
        CacheDirectory dir = volume("v", 5);
        assertFalse(dir.isWritable(0, 0.0));
        assertTrue(volume("w", 6).isWritable(0, 0.0));

        // On the 50-free volume, the first request for 40 blocks of 4096 bytes leaves 10 free,
        // which is 10% and accepted. The reservation stays counted, so an identical second request
        // would leave nothing and gets null.
        CacheDirectory half = volume("half", 50);
        assertSame(half, CacheDirectory.findWritable(40 * 4096, Arrays.asList(half)));
        assertNull(CacheDirectory.findWritable(40 * 4096, Arrays.asList(half)));
    }

    /** A device whose external volume is not available: the platform gives a null entry for it. */
    public static class VolumeMissing extends MainActivity {
        /**
         * Returning a one-element array holding null is how an unmounted volume shows up, so
         * ContentCache has to skip null entries instead of building a CacheDirectory from them.
         */
        @Override
        public File[] getExternalCacheDirs() {
            return new File[]{null};
        }
    }

    @Test
    public void missingVolumeIsSkipped() {
        // The save only succeeds if the null volume is passed over and the internal cache is used.
        ContentCache cache = new ContentCache(Robolectric.buildActivity(VolumeMissing.class).get());
        assertTrue(cache.saveFile("hello", "media", "a.txt"));
    }

    /**
     * With one free block, "full" cannot take even 10 bytes and is passed over in list order, so
     * "first" wins.
     */
    @Test
    public void firstVolumeWithRoomWinsUnlessACopyExistsElsewhere() throws Exception {
        CacheDirectory full = volume("full", 1);
        CacheDirectory first = volume("first", 50);
        CacheDirectory second = volume("second", 50);
        List<CacheDirectory> dirs = Arrays.asList(full, first, second);
        assertSame(first, CacheDirectory.findWritable(10, dirs));

        // Once "second" already holds a copy of media/a.mp4, CachedFile resolves to that copy even
        // though "first" comes earlier and has room.
        FileUtils.write(new File(second.getDir("media"), "a.mp4"), "x", StandardCharsets.UTF_8);
        assertEquals(new File(second.getDir("media"), "a.mp4"), new CachedFile("media", "a.mp4", 10, dirs).getFile());
    }

    /**
     * The folder ".." would climb out of the cache's folder tree to where secret.txt sits. Every
     * file call must answer with its failure or null field, and the file must keep its text.
     */
    @Test
    public void namesOutsideTheCacheAreRefused() throws Exception {
        ContainerFunctionsInterface page = android(startRegistered());
        File outside = new File(app.getCacheDir(), "secret.txt");
        FileUtils.write(outside, "secret", StandardCharsets.UTF_8);
        assertFalse(json(page.saveFile("..", "secret.txt", "x")).get("status").getAsBoolean());
        assertTrue(json(page.load("..", "secret.txt")).get("buffer").isJsonNull());
        assertTrue(json(page.stat("..", "secret.txt")).get("stats").isJsonNull());
        assertTrue(json(page.md5("..", "secret.txt")).get("md5").isJsonNull());
        assertFalse(json(page.deleteFile("..", "secret.txt")).get("status").getAsBoolean());
        // Port 1 on loopback has no listener, but the call must be refused for its name before any
        // connection is tried.
        assertFalse(json(page.downloadFile("http://127.0.0.1:1/x", "..", "secret.txt", 1)).get("status").getAsBoolean());
        assertEquals("secret", FileUtils.readFileToString(outside, StandardCharsets.UTF_8));
    }

    /**
     * Saving new text must change the digest. A sibling file named after the file plus ".md5" is
     * returned as the digest in place of a computed one.
     */
    @Test
    public void md5IsReadFromItsFileUntilTheFileChangesAndDeletedWithTheFile() throws Exception {
        ContainerFunctionsInterface page = android(startRegistered());
        page.saveFile("media", "a.txt", "hello");
        assertTrue(page.md5("media", "a.txt").contains("\"md5\":\"5d41402abc4b2a76b9719d911017c592\""));
        page.saveFile("media", "a.txt", "hello again");
        assertTrue(page.md5("media", "a.txt").contains("\"md5\":\"44997f87b891f89472b7f2bbe4e000c3\""));
        page.saveFile("media", "a.txt.md5", "stored");
        assertTrue(page.md5("media", "a.txt").contains("\"md5\":\"stored\""));
        // Counts open descriptors in /proc/self/fd before 50 md5 calls and allows fewer than 10
        // more afterwards, so each call has to close the streams it opens.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) {
            page.md5("media", "a.txt");
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
        // Deleting a.txt must also remove a.txt.md5, otherwise listFiles would still show that
        // entry.
        page.deleteFile("media", "a.txt");
        assertEquals("[]", json(page.listFiles("media")).get("files").toString());
    }

    /**
     * The /slow handler waits on the latch for up to ten seconds before answering, so a download
     * from it stays in flight until it is aborted. No context serves /missing, so HttpServer
     * answers it with 404.
     */
    @Test
    public void downloadsEndErroredOnFailureAndAbortedOnAbort() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A pooled executor keeps the blocked /slow handler from stalling other requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/slow", exchange -> {
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            ContainerFunctionsInterface page = android(startRegistered());
            page.downloadFile(base + "/missing", "media", "m.bin", 1);
            // Failure is reported asynchronously, so the main looper is idled until the status
            // turns ERRORED.
            idleUntil(() -> page.getDownloadStatus("media", "m.bin").contains("ERRORED"));

            page.downloadFile(base + "/slow", "media", "s.bin", 1);
            // No idling happens between abort and the check: ABORTED has to be reported as soon as
            // abortDownload returns.
            page.abortDownload("media", "s.bin");
            assertTrue(page.getDownloadStatus("media", "s.bin").contains("ABORTED"));

            // The first callback gets the contents on success and records -1; the second gets the
            // HTTP status. A 404 therefore shows that a failure reaches only the second callback,
            // with the server's code.
            AtomicInteger code = new AtomicInteger();
            Downloader downloader = new Downloader("test");
            downloader.allocateThreads(1);
            downloader.downloadAsync(base + "/missing", contents -> code.set(-1), (status, file) -> code.set(status)).get(10, TimeUnit.SECONDS);
            assertEquals(404, code.get());
            // The future's get bounds the wait to ten seconds, and shutdownNow stops the
            // downloader's thread before the next test.
            downloader.shutdownNow();
        } finally {
            // Releasing the latch first lets the /slow handler return, so stop(0) does not leave a
            // thread waiting out its ten seconds.
            release.countDown();
            server.stop(0);
        }
    }
}

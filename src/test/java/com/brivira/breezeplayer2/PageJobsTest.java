/*
 * Tests the jobs the page calls on the "Android" object of a registered MainActivity. Each test
 * reads back the effect where it lands: the JSON answer, files in the app's dirs, shell commands
 * recorded by the su pool, requests logged by the device API server on port 8080, uploads from the
 * signage service process, or the views in the player layout. Calls that restart the process are
 * caught through PlayerTest's exit guard.
 */
package com.brivira.breezeplayer2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.xwalk.core.XWalkView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs the page calls through "Android". */
public class PageJobsTest extends PlayerTest {
    @Test
    public void registrationLoadsAndSaves() throws Exception {
        // The answer comes from the registration file that startRegistered wrote, whose name is
        // "Lobby".
        ContainerFunctionsInterface page = android(startRegistered());
        assertEquals("Lobby", json(page.loadRegistration()).getAsJsonObject("registration").get("name").getAsString());
        page.saveRegistration("k2", "Hall", "demo-user", "demo");
        // A fresh PlayerRegistration reads the saved name back from the files dir, so
        // saveRegistration has to write it to disk.
        assertEquals("Hall", new PlayerRegistration(app.getFilesDir()).name);
    }

    @Test
    public void serialNumberIsReplacedOnlyByANewerOne() throws Exception {
        ContainerFunctionsInterface page = android(startRegistered());
        // The second number's value 10 is below 20, so it is ignored. Both the page's answer and
        // the file keep SN-2.
        page.updateSerialNumber("SN-2", 20);
        page.updateSerialNumber("SN-1", 10);
        JsonObject serial = json(page.loadSerial()).getAsJsonObject("serial");
        assertEquals("SN-2", serial.get("serialnumber").getAsString());
        assertEquals("SN-2", new SerialNumber(app.getFilesDir()).serialNumber);
    }

    @Test
    public void screenshotsAreCapturedOrientedAndUploaded() throws Exception {
        // signageService starts the upload server once per run and returns its uploads folder. Old
        // images are deleted so that waiting on them cannot succeed on files left by an earlier
        // test.
        File uploads = signageService();
        new File(uploads, "breezeScreenshot.png").delete();
        new File(uploads, "breezeThumbnail.jpg").delete();
        ContainerFunctionsInterface page = android(startRegistered());
        page.requestScreenshot();
        page.requestThumbnailScreenshot(1, 100, 200, 80);
        // The screenshot is taken with a screencap -p shell command that writes
        // breezeScreenshot.png.
        assertTrue(shell().stream().anyMatch(c -> c.startsWith("screencap -p ") && c.endsWith("breezeScreenshot.png")));

        DisplayMetrics display = app.getResources().getDisplayMetrics();
        Bitmap[] images = new Bitmap[2];
        // Uploads finish on other threads, so the looper is idled until both files decode;
        // assigning inside the condition keeps the decoded bitmaps.
        idleUntil(() -> (images[0] = BitmapFactory.decodeFile(new File(uploads, "breezeScreenshot.png").getPath())) != null
                && (images[1] = BitmapFactory.decodeFile(new File(uploads, "breezeThumbnail.jpg").getPath())) != null);
        assertEquals(display.widthPixels, images[0].getWidth());
        assertEquals(display.heightPixels, images[0].getHeight());
        // The thumbnail always has the requested 100x200 size, whatever the display's shape.
        assertEquals(100, images[1].getWidth());
        assertEquals(200, images[1].getHeight());
        // The screen is scaled to width 100 with its aspect kept. A 320x470 display, for example,
        // gives round(470*100/320) = round(146.875) = 147 rows of image; the rows below that are
        // padding.
        int scaledHeight = Math.round(display.heightPixels * 100f / display.widthPixels);
        // Setting the low four bits of each channel makes the pixel equal to white only if each
        // channel is at least 0xF0, which allows for JPEG error. Five rows above the edge is
        // screen content.
        assertEquals(Color.WHITE, images[1].getPixel(50, scaledHeight - 5) | 0x0F0F0F);
        // Clearing the low four bits makes the pixel equal to opaque black only if each channel is
        // at most 0x0F; five rows below the edge is padding.
        assertEquals(Color.BLACK, images[1].getPixel(50, scaledHeight + 5) & 0xFFF0F0F0);
    }

    @Test
    public void rebootsRestartsAndExit() throws Exception {
        MainActivity activity = startRegistered();
        ContainerFunctionsInterface page = android(activity);
        page.requestHardReboot();
        // A hard reboot is the plain "reboot" shell command.
        assertEquals("reboot", shell().get(shell().size() - 1));

        // A soft reboot exits the process; the exit guard turns that exit into a
        // SecurityException, and the restart intent must have been started first.
        assertNotNull(expectRestart(page::requestSoftReboot));

        page.saveFile("media", "a.txt", "hello");
        // Clearing the cache also restarts, and the file saved just before must no longer stat.
        assertNotNull(expectRestart(page::requestClearCache));
        assertTrue(json(page.stat("media", "a.txt")).get("stats").isJsonNull());

        page.exit();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void timezoneAndVitals() throws Exception {
        // The default time zone is global to the JVM, so it is restored in finally; a failed
        // assertion would otherwise leak Tokyo into later tests.
        TimeZone before = TimeZone.getDefault();
        try {
            ContainerFunctionsInterface page = android(startRegistered());
            page.updateTimezone("Asia/Tokyo");
            assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
            page.logVitals();
            // logVitals writes a "Max mem: " line under the Breeze2 tag.
            assertTrue(ShadowLog.getLogsForTag("Breeze2").stream().anyMatch(log -> log.msg.startsWith("Max mem: ")));
        } finally {
            TimeZone.setDefault(before);
        }
    }

    /** A camera that rejects the next parameters it is given, as one does a preview size it can't take. */
    @Implements(Camera.class)
    public static class RejectingCamera extends ShadowCamera {
        /**
         * Static, because the shadow instance is created by Robolectric. It is a one-shot flag: it
         * is cleared before throwing, so only one setParameters call fails and the retry succeeds.
         */
        static boolean reject;

        @Implementation
        @Override
        protected void setParameters(Camera.Parameters parameters) {
            if (reject) {
                reject = false;
                throw new RuntimeException("setParameters failed");
            }
            super.setParameters(parameters);
        }
    }

    /**
     * createVideoIn appends the camera view as the last child of the player layout, and
     * playVideoIn places it at x=10 and makes it visible.
     */
    @Test
    @Config(shadows = RejectingCamera.class)
    public void hdmiInVideoShowsACameraViewOverThePage() throws Exception {
        MainActivity activity = startRegistered();
        ViewGroup player = (ViewGroup) shown(activity);
        ContainerFunctionsInterface page = android(activity);
        page.createVideoIn(7, "in", 1, 1920, 1080);
        CameraView camera = (CameraView) player.getChildAt(player.getChildCount() - 1);
        page.playVideoIn("video", "in", 1, 10, 20, 300, 200);
        assertEquals(View.VISIBLE, camera.getVisibility());
        assertEquals(10, ((AbsoluteLayout.LayoutParams) camera.getLayoutParams()).x);
        // The preview starts once the surface is there, on the next request if the camera rejects the size.
        RejectingCamera.reject = true;
        // With reject set, the first preview-size attempt throws. The preview still has to be
        // running afterwards, so CameraView must retry after the rejection.
        camera.surfaceCreated(camera.getHolder());
        camera.surfaceChanged(camera.getHolder(), 0, 300, 200);
        assertTrue(shadowOf(ReflectionHelpers.<Camera>getField(camera, "camera")).isPreviewing());
        page.setVolumeVideoIn(0.5f);
        // The volume is only stored in MainActivity's hdmiVolume field, read here by reflection.
        assertEquals(0.5f, (float) ReflectionHelpers.getField(activity, "hdmiVolume"), 0f);
        page.stopVideoIn("video", "in", 1);
        assertEquals(View.INVISIBLE, camera.getVisibility());
        // Destroying the only playlist that used the input detaches the camera view.
        page.playlistDestroyed(7);
        assertEquals(null, camera.getParent());
    }

    @Test
    public void unregisteredPlayerClearsAndRestartsToTheForm() throws Exception {
        ContainerFunctionsInterface page = android(startRegistered());
        page.saveFile("media", "a.txt", "hello");
        // Telling the player it is unregistered deletes registration.json and cached files and
        // then restarts.
        assertNotNull(expectRestart(page::unregisteredPlayer));
        assertFalse(new File(app.getFilesDir(), "registration.json").exists());
        assertTrue(json(page.stat("media", "a.txt")).get("stats").isJsonNull());

        // The old activity is destroyed first because start replaces controller; without a
        // registration file, the new one shows the registration form.
        controller.pause().stop().destroy();
        MainActivity next = start(null, NEW_CHROME);
        assertNotNull(next.findViewById(R.id.registerButton));
    }

    @Test
    public void queriesAndSupports() throws Exception {
        ContainerFunctionsInterface page = android(startRegistered());
        assertTrue(json(page.queryLocalIp()).get("success").getAsBoolean());
        assertTrue(json(page.queryLocalMacAddress()).get("success").getAsBoolean());
        // The container version and SDK level are compared with exact values.
        assertEquals("Android_00.00.00.0_1.4.181", json(page.queryContainerVersion()).get("containerVersion").getAsString());
        assertEquals(35, json(page.queryDeviceInformation()).getAsJsonObject("information").get("android.os.Build.VERSION.SDK_INT").getAsInt());
        // mpv is reported as unsupported and caching as supported.
        assertFalse(json(page.supports("mpv")).get("supports").getAsBoolean());
        assertTrue(json(page.supports("caching")).get("supports").getAsBoolean());
    }

    @Test
    public void checkInOverrideRecreatesThePlayerAsXWalk() throws Exception {
        MainActivity activity = startRegistered();
        // The override replaces the player view with an XWalkView. The widget sent in the same
        // check-in is kept, and the page object is reachable again on the new view.
        android(activity).checkIn("{\"overridewebview\":\"xwalk\",\"widget\":1}");
        assertTrue(shown(activity) instanceof XWalkView);
        assertEquals(1, activity.widgetData.get("widget").getAsInt());
        assertNotNull(android(activity));
    }

    @Test
    public void ledColourReachesTheDriverTheDeviceApiAndTheZigbeeModule() throws Exception {
        // deviceApi clears the server's request log, so only this test's requests are checked.
        stubs.DeviceApi api = deviceApi();
        // Setting this device name makes supportsQbicLed true, and the later LED calls depend on
        // that.
        ShadowBuild.setDevice("rk3566_r");
        ContainerFunctionsInterface page = android(startRegistered());
        assertTrue(page.supportsQbicLed());

        boolean[] set = new boolean[1];
        // One call prints the driver key, posts the same colour to both the front and side LED
        // endpoints, and leaves the zigbee_reset write as the last shell command.
        assertTrue(printedBy(() -> set[0] = page.setFrontLedColor(0, 200, 10)).contains("jnielc: ledseek(162, 0)"));
        assertTrue(set[0]);
        assertTrue(api.requests.contains("POST /v1/led/front_led {\"red\":\"0\",\"green\":\"200\",\"blue\":\"10\"}"));
        assertTrue(api.requests.contains("POST /v1/led/side_led {\"red\":\"0\",\"green\":\"200\",\"blue\":\"10\"}"));
        assertEquals("echo w 0x05 > ./sys/devices/platform/led_con_h/zigbee_reset", shell().get(shell().size() - 1));
    }

    @Test
    public void networkRequestSendsTheHexCommandOverTcp() throws Exception {
        // In "hex" format the space-separated pairs become one byte each; the spaces themselves
        // are not sent.
        assertArrayEquals(new byte[]{0x48, 0x69, 0x0A}, sentOverTcp(android(startRegistered()), "48 69 0A", "hex"));
    }

    @Test
    public void serialRequestGoesThroughTheDeviceApiAsHex() throws Exception {
        stubs.DeviceApi api = deviceApi();
        // The serial port is enabled, sent the text as hex ("Hi" is 0x48 0x69, so "4869" as
        // HexHelper writes it) and disabled again. The log must hold exactly these three requests,
        // in this order.
        android(startRegistered()).serialRequest("/dev/ttyS1", "Hi", "ascii", 9600, 8, "none", 0);
        assertEquals(Arrays.asList(
                "POST /v1/serial/enabled {\"enabled\":true,\"baudrate\":\"9600\",\"postfix\":\"00\"}",
                "POST /v1/serial/command {\"command\":\"4869\"}",
                "POST /v1/serial/enabled {\"enabled\":false,\"baudrate\":\"9600\",\"postfix\":\"00\"}"), api.requests);
    }

    @Test
    public void contentCacheKeepsDownloadsAndSavedFiles() throws Exception {
        // The server answers /b.bin with three bytes, matching the size passed to downloadFile.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/b.bin", exchange -> {
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[]{1, 2, 3});
            exchange.close();
        });
        server.start();
        try {
            ContainerFunctionsInterface page = android(startRegistered());
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/b.bin";
            assertTrue(json(page.downloadFile(url, "media", "b.bin", 3)).get("status").getAsBoolean());
            // The download finishes on another thread, so the looper is idled until its status
            // reads EXISTS.
            idleUntil(() -> "EXISTS".equals(json(page.getDownloadStatus("media", "b.bin")).get("status").getAsString()));

            assertTrue(json(page.saveFile("media", "a.txt", "hello")).get("status").getAsBoolean());
            assertEquals("hello", json(page.load("media", "a.txt")).get("buffer").getAsString());
            assertEquals(5, json(page.stat("media", "a.txt")).getAsJsonObject("stats").get("size").getAsInt());
            assertEquals("5d41402abc4b2a76b9719d911017c592", json(page.md5("media", "a.txt")).get("md5").getAsString());
            assertTrue(page.listFiles("media").contains("\"b.bin\""));
            assertTrue(json(page.deleteFile("media", "a.txt")).get("status").getAsBoolean());
            assertFalse(page.listFiles("media").contains("a.txt"));
            // Aborting a download that has already finished still answers success.
            assertTrue(json(page.abortDownload("media", "b.bin")).get("success").getAsBoolean());
            // Deleting the folder removes the downloaded b.bin as well, leaving the listing empty.
            assertTrue(json(page.deleteFolder("media")).get("status").getAsBoolean());
            assertEquals("[]", json(page.listFiles("media")).get("files").toString());
        } finally {
            server.stop(0);
        }
    }
}

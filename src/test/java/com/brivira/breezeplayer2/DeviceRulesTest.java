/*
 * Tests device-facing rules, mostly through the "Android" object of a registered player. Commands
 * sent over TCP and shell commands recorded by the su pool are checked byte for byte. Output
 * printed by the jnielc LED driver is captured and reduced to its key calls. The camera view's
 * lifetime across playlists, screenshot rotation and the rejection of bad page input are also
 * checked.
 */
package com.brivira.breezeplayer2;

import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rules of the device-facing parts: commands, shell quoting, LEDs, video views, screenshots. */
public class DeviceRulesTest extends PlayerTest {
    @Test
    public void textCommandIsSentAsText() throws Exception {
        // In "ascii" format the command's characters go out unchanged, including the trailing
        // carriage return.
        byte[] sent = sentOverTcp(android(startRegistered()), "PWR ON\r", "ascii");
        assertEquals("PWR ON\r", new String(sent, StandardCharsets.US_ASCII));
    }

    @Test
    public void apkPathWithAQuoteReachesTheShellAsOneWord() throws Exception {
        // Inside single quotes, the apostrophe is written as '\'' (close the quote, an escaped
        // quote, reopen), so the path with its space and quote stays one shell word.
        BreezeShell.updateApkAsRoot("/data/it's new.apk");
        assertEquals("pm install -r '/data/it'\\''s new.apk'", shell().get(shell().size() - 1));
    }

    /**
     * Drops the seekstart(/dev/...) and seekstop() lines around each write and strips the "jnielc:
     * " prefix. What is left is the ledseek and ledoff calls, one per line.
     */
    private String ledCalls(int red, int green, int blue) {
        return printedBy(() -> new jnielc(app).setLed(red, green, blue)).replaceAll("jnielc: seek(start\\(/dev/\\w+\\)|stop\\(\\))\\R", "").replace("jnielc: ", "").trim();
    }

    @Test
    public void eachColourSendsItsLedKeys() {
        // Each colour maps to its own sequence of driver keys; black ends with ledoff() instead of
        // a third ledseek.
        assertEquals(String.join(System.lineSeparator(), "ledseek(85, 0)", "ledseek(161, 0)", "ledseek(177, 0)"), ledCalls(200, 10, 10));
        assertEquals(String.join(System.lineSeparator(), "ledseek(102, 0)", "ledseek(163, 0)", "ledseek(179, 0)"), ledCalls(0, 10, 200));
        assertEquals(String.join(System.lineSeparator(), "ledseek(119, 0)", "ledoff()"), ledCalls(0, 0, 0));
    }

    @Test
    public void cameraViewIsSharedByPlaylistsUntilTheLastGoes() throws Exception {
        MainActivity activity = startRegistered();
        ViewGroup player = (ViewGroup) shown(activity);
        ContainerFunctionsInterface page = android(activity);
        int before = player.getChildCount();
        // A second playlist asking for the same input adds no view: the child count grows by
        // exactly one.
        page.createVideoIn(1, "in", 0, 1920, 1080);
        page.createVideoIn(2, "in", 0, 1920, 1080);
        assertEquals(before + 1, player.getChildCount());
        CameraView camera = (CameraView) player.getChildAt(before);
        // The shared camera view stays attached after playlist 1 goes and is detached only when
        // playlist 2, its last user, is destroyed.
        page.playlistDestroyed(1);
        assertNotNull(camera.getParent());
        page.playlistDestroyed(2);
        assertNull(camera.getParent());
    }

    @Test
    public void checkInOrientationOverrideRotatesTheScreenshot() throws Exception {
        MainActivity activity = startRegistered();
        ContainerFunctionsInterface page = android(activity);
        // With rotate90, the saved PNG's width equals the display height and its height equals the
        // display width.
        page.checkIn("{\"overridescreenshotorientation\":\"rotate90\"}");
        page.requestScreenshot();
        DisplayMetrics display = app.getResources().getDisplayMetrics();
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(activity.getCacheDir(), "breezeScreenshot.png").getPath(), size);
        assertEquals(display.heightPixels, size.outWidth);
        assertEquals(display.widthPixels, size.outHeight);
    }

    @Test
    public void unknownFeatureAndInvalidCheckInAreFailuresWithoutEffect() throws Exception {
        MainActivity activity = startRegistered();
        ContainerFunctionsInterface page = android(activity);
        // An unknown feature gets this exact failure JSON.
        assertEquals("{\"success\":false,\"message\":\"Unknown feature.\"}", page.supports("hdmi"));
        // A valid check-in sets widget to 1; the malformed one that follows must leave widgetData
        // unchanged.
        page.checkIn("{\"widget\":1}");
        page.checkIn("{broken");
        assertEquals(1, activity.widgetData.get("widget").getAsInt());
    }
}

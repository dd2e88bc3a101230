/*
 * Exercises the receivers and MainActivity under Robolectric: boot and package-replaced
 * broadcasts, launches with a saved or missing registration and a chosen user agent, and lifecycle
 * steps. Root commands are collected in the shell() list, which setUpHost clears before each test,
 * so assertions match exact command strings. Tests that use the network start the signage service
 * and poll with idleUntil. The crash test relies on ExitGuard to turn the process exit into a
 * SecurityException.
 */
package com.brivira.breezeplayer2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.xwalk.core.XWalkView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The jobs the system starts: boot, start, registration, player views, updates, audio, crashes. */
public class SystemJobsTest extends PlayerTest {
    /**
     * Exact root command the tests expect for launching the player.
     */
    private static final String AM_START = "am start -n com.brivira.breezeplayer2/.MainActivity -a android.intent.action.VIEW";

    /**
     * setPackage limits delivery to the app's own receivers. Idling the main looper lets them run
     * before the assertions.
     */
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bootStartsThePlayerThroughTheRootShell() {
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        // Index 0 requires the launch to be the first root command after boot.
        assertEquals(AM_START, shell().get(0));
    }

    @Test
    public void packageUpdateMakesThePendingVersionCurrentThenStarts() throws Exception {
        // On package replacement the pending version must become current, its file must be
        // deleted, and the player must then be launched.
        FileUtils.write(new File(app.getFilesDir(), "pending_breezeversion"), "1.4.182.0", StandardCharsets.UTF_8);
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertEquals("1.4.182.0", new Version(app.getFilesDir()).getVersion());
        assertFalse(new File(app.getFilesDir(), "pending_breezeversion").exists());
        assertTrue(shell().contains(AM_START));
    }

    @Test
    public void startGrantsPermissionsAndLoadsWhatWasSaved() throws Exception {
        FileUtils.write(new File(app.getFilesDir(), "breezeversion"), "1.4.181.0", StandardCharsets.UTF_8);
        FileUtils.write(new File(app.getFilesDir(), "serial.json"), "{\"serialnumber\":\"SN-9\",\"serialnumbermodifiedtime\":5}", StandardCharsets.UTF_8);
        MainActivity activity = startRegistered();
        // FLAG_FULLSCREEN is tested as one bit among the window flags.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(shell().contains("pm grant com.brivira.breezeplayer2 android.permission.CAMERA"));
        assertTrue(shell().contains("pm grant com.brivira.breezeplayer2 android.permission.WRITE_EXTERNAL_STORAGE"));
        assertEquals("1.4.181.0", activity.playerVersion.getVersion());
        assertEquals("demo", activity.registration.subdomain);
        assertEquals("SN-9", activity.serialNumber.serialNumber);
        assertTrue(shown(activity) instanceof WebView);
    }

    @Test
    public void registrationFormRegistersWithTheServiceAndShowsThePlayer() throws Exception {
        signageService();
        MainActivity activity = start(null, NEW_CHROME);
        EditText name = activity.findViewById(R.id.nameEdit);
        Button register = activity.findViewById(R.id.registerButton);
        // With every field blank, only name, the first field, is marked.
        register.performClick();
        assertEquals("Field cannot be left blank!", name.getError());

        name.setText("Lobby");
        ((EditText) activity.findViewById(R.id.usernameEdit)).setText("demo-user");
        ((EditText) activity.findViewById(R.id.passwordEdit)).setText("demo-pass");
        ((EditText) activity.findViewById(R.id.subdomainEdit)).setText("demo");
        register.performClick();
        // Registering goes through the service off the main thread; the form gives way to a
        // WebView only once the answer arrives.
        idleUntil(() -> shown(activity) instanceof WebView);

        PlayerRegistration saved = new PlayerRegistration(app.getFilesDir());
        assertEquals("Lobby", saved.name);
        assertEquals("demo-user", saved.account);
        assertEquals("demo", saved.subdomain);
        assertTrue(saved.isValid());
        assertNotNull(android(activity));
    }

    @Test
    public void newChromeGetsTheWebViewWithTheInterfaceAndIndexPage() throws Exception {
        WebView view = (WebView) shown(startRegistered());
        // The Chrome 120 agent must not produce the XWalkView subclass. The page then arrives as
        // inline data with the asset folder as base URL.
        assertFalse(view instanceof XWalkView);
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertTrue(view.getSettings().getDomStorageEnabled());
        assertNotNull(shadowOf(view).getJavascriptInterface("Android"));
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(view).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/", page.baseUrl);
        assertTrue(page.data.contains("<body>"));
    }

    @Test
    public void oldChromeGetsTheXWalkViewWithTheInterfaceAndIndexPage() throws Exception {
        WebView view = (WebView) shown(start(REGISTERED, OLD_CHROME));
        // The Chrome 39 agent selects XWalkView, which must load index.html by URL rather than as
        // inline data.
        assertTrue(view instanceof XWalkView);
        assertNotNull(shadowOf(view).getJavascriptInterface("Android"));
        assertTrue(shadowOf(view).getWebViewClient() != null);
        assertEquals("file:///android_asset/index.html", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void updateCheckDownloadsTheOfferedVersionAndInstallsIt() throws Exception {
        signageService();
        MainActivity activity = startRegistered();
        idleUntil(() -> shell().stream().anyMatch(c -> c.startsWith("pm install -r '") && c.endsWith("1_4_182_0breezeupdate.apk'")));
        // The offered version stays pending until the package-replaced broadcast promotes it.
        assertEquals("1.4.182.0", FileUtils.readFileToString(new File(app.getFilesDir(), "pending_breezeversion"), StandardCharsets.UTF_8));
        assertEquals("1.4.182.0", activity.playerVersion.getPendingVersion());
    }

    @Test
    public void listedModelWithOldWebViewRemovesItAndReboots() throws Exception {
        // The listed model with an installed WebView package and a Chrome 90 agent must uninstall
        // that package for user 0, with reboot as the very last command.
        ShadowBuild.setModel("DS02");
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        shadowOf(app.getPackageManager()).installPackage(webview);
        start(REGISTERED, NEW_CHROME.replace("Chrome/120", "Chrome/90"));
        idleUntil(() -> shell().contains("reboot"));
        assertTrue(shell().contains("pm uninstall -k --user 0 com.google.android.webview"));
        assertEquals("reboot", shell().get(shell().size() - 1));
    }

    @Test
    public void listedModelWaitingToFetchAWebViewStartsWithoutDelay() throws Exception {
        ShadowBuild.setModel("DS02");
        long started = System.nanoTime();
        start(REGISTERED, NEW_CHROME.replace("Chrome/120", "Chrome/90"));
        // No WebView package is installed here; setup must still return in under 10 seconds
        // (10_000_000_000 ns).
        assertTrue(System.nanoTime() - started < 10_000_000_000L);
    }

    @Test
    public void hdmiInAudioRunsWhileResumed() throws Exception {
        MainActivity activity = startRegistered();
        ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        // While resumed, the HDMI-in parameter is "true" and the record thread runs. After pause
        // the parameter is "false" and the thread must end within 5 seconds.
        assertEquals("true", audio.getParameter("HDMIin_enable"));
        Thread record = ReflectionHelpers.getField(activity, "record");
        assertTrue(record.isAlive());

        controller.pause();
        assertEquals("false", audio.getParameter("HDMIin_enable"));
        record.join(5000);
        assertFalse(record.isAlive());
    }

    @Test
    public void stoppedPlayerComesBackWithItsViewAndUpdateChecks() throws Exception {
        MainActivity activity = startRegistered();
        WebView view = (WebView) shown(activity);
        // A full stop and restart must keep the same view undestroyed and the scheduled executor
        // running.
        controller.pause().stop().restart().start().resume();
        assertFalse(shadowOf(view).wasDestroyCalled());
        assertFalse(ReflectionHelpers.<ScheduledExecutorService>getField(activity, "scheduleTaskExecutor").isShutdown());
    }

    @Test
    public void uncaughtExceptionClosesAndRestartsTheProcess() throws Exception {
        MainActivity activity = startRegistered();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler left by the activity must exit through ProcessHelper, start
        // MainActivity with FLAG_ACTIVITY_CLEAR_TASK, and leave webView null.
        Intent restart = expectRestart(() -> handler.uncaughtException(new Thread(), new IllegalStateException("boom")));
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(ReflectionHelpers.getField(activity, "webView"));
    }
}

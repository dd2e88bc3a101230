package com.brivira.breezeplayer2;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.chainfire.libsuperuser.Shell;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebSettings;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the player as the host joins it: MainActivity from the launcher intent, the page's calls on
 * the "Android" object it hands its player view, the stand-in servers on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTest {
    static final String NEW_CHROME = "Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.6099.43 Safari/537.36";
    static final String OLD_CHROME = "Mozilla/5.0 (Linux; Android 5.1.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/39.0.0.0 Safari/537.36";
    static final String REGISTERED = "{\"name\":\"Lobby\",\"account\":\"demo-user\",\"subdomain\":\"demo\",\"key\":\"abc123\"}";

    private static Process signageService;
    private static File uploads;
    private static stubs.DeviceApi deviceApi;

    protected Application app;
    protected ActivityController<MainActivity> controller;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        // The cache volume: 1 GiB in 4 KiB blocks, half of it free (StatFs reads 0 for a path it doesn't know).
        ShadowStatFs.registerStats(app.getCacheDir(), 262144, 131072, 131072);
        Shell.Pool.SU_2.commands.clear();
        if (!(System.getSecurityManager() instanceof ExitGuard)) {
            System.setSecurityManager(new ExitGuard());
        }
    }

    @After
    public void stopActivity() {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    protected MainActivity start(String registration, String userAgent) throws IOException {
        if (registration != null) {
            FileUtils.write(new File(app.getFilesDir(), "registration.json"), registration, StandardCharsets.UTF_8);
        }
        ShadowWebSettings.setDefaultUserAgent(userAgent);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        return controller.get();
    }

    protected MainActivity startRegistered() throws IOException {
        return start(REGISTERED, NEW_CHROME);
    }

    /** The view in MainActivity's layout container: the player view or the registration form. */
    protected static View shown(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** The object the page reaches as "Android". */
    protected static ContainerFunctionsInterface android(MainActivity activity) {
        return (ContainerFunctionsInterface) shadowOf((WebView) shown(activity)).getJavascriptInterface("Android");
    }

    /** A page call's JSON answer. */
    protected static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    protected static List<String> shell() {
        return Shell.Pool.SU_2.commands;
    }

    /** What a call prints to System.out (the LED driver stand-in prints there). */
    protected static String printedBy(Runnable call) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            call.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    /** The bytes the page's networkRequest sends to a listener on this machine. */
    protected static byte[] sentOverTcp(ContainerFunctionsInterface page, String command, String format) throws IOException {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            page.networkRequest("127.0.0.1", listener.getLocalPort(), command, format);
            try (Socket client = listener.accept(); InputStream in = client.getInputStream()) {
                return in.readAllBytes();
            }
        }
    }

    /** Runs the main looper until done holds, for at most ten seconds. */
    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** Runs a call that restarts the process and returns the restart intent it started. */
    protected Intent expectRestart(ThrowingRunnable call) {
        assertThrows(SecurityException.class, call);
        return shadowOf(app).getNextStartedActivity();
    }

    /** Starts the signage service stand-in (once, in its own process); returns its uploads folder. */
    protected static synchronized File signageService() throws Exception {
        if (signageService == null) {
            uploads = new File("target/uploads");
            FileUtils.deleteDirectory(uploads);
            signageService = startServer(443, "target/classes", "stubs.SignageService", "443", "stubs/service",
                    uploads.getPath(), System.getProperty("stubs.dir") + "/service.p12");
        }
        return uploads;
    }

    /**
     * Runs a ScriptedHttpsServer on the port, in place of the signage service stand-in when that
     * is 443: it answers every request with the status, body and headers given.
     */
    protected static synchronized Process scriptedServer(int port, String... answer) throws Exception {
        if (port == 443 && signageService != null) {
            signageService.destroy();
            signageService.waitFor();
            signageService = null;
        }
        String[] args = new String[answer.length + 2];
        args[0] = System.getProperty("stubs.dir");
        args[1] = String.valueOf(port);
        System.arraycopy(answer, 0, args, 2, answer.length);
        return startServer(port, "target/test-classes", ScriptedHttpsServer.class.getName(), args);
    }

    private static Process startServer(int port, String classPath, String main, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", classPath, main));
        command.addAll(Arrays.asList(args));
        Process server = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/servers.log"))).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int i = 0; ; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return server;
            } catch (IOException notYet) {
                if (i == 100) throw notYet;
                Thread.sleep(100);
            }
        }
    }

    /** The device API stand-in on 127.0.0.1:8080 (once, in this process). */
    protected static synchronized stubs.DeviceApi deviceApi() throws IOException {
        if (deviceApi == null) {
            deviceApi = new stubs.DeviceApi(8080);
            deviceApi.start();
        }
        deviceApi.requests.clear();
        return deviceApi;
    }

    /** Process exits from the app (ProcessHelper) throw instead of ending the test run. */
    static class ExitGuard extends SecurityManager {
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            for (StackTraceElement frame : new Throwable().getStackTrace()) {
                if (frame.getClassName().startsWith(ProcessHelper.class.getName())) {
                    throw new SecurityException("process exit " + status);
                }
            }
        }
    }
}

/*
 * Part of the Android host stand-in (Robolectric): starts the player as a device would. It keeps
 * the app's files folder in target/host/files between starts, gives StatFs this machine's volume
 * for the app's cache, delivers BOOT_COMPLETED (host.action=boot) or MY_PACKAGE_REPLACED
 * (host.action=replaced) first when asked, launches the launcher intent (create, start, resume),
 * runs the main looper for host.seconds (10) while the app's log goes to stdout, writes the window
 * to target/host/window.png, and stops the activity.
 */
package stubs.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerHost {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        File storage = new File("target/host/files");
        storage.mkdirs();
        FileUtils.copyDirectory(storage, app.getFilesDir());
        // StatFs on the app's cache reads this machine's volume, in 4 KiB blocks.
        File cache = app.getCacheDir();
        ShadowStatFs.registerStats(cache, (int) (cache.getTotalSpace() / 4096), (int) (cache.getFreeSpace() / 4096), (int) (cache.getUsableSpace() / 4096));

        String action = System.getProperty("host.action", "");
        if (!action.isEmpty()) {
            String broadcast = action.equals("boot") ? Intent.ACTION_BOOT_COMPLETED : Intent.ACTION_MY_PACKAGE_REPLACED;
            System.out.println("[host] broadcast " + broadcast);
            app.sendBroadcast(new Intent(broadcast).setPackage(app.getPackageName()));
            shadowOf(Looper.getMainLooper()).idle();
        }

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("[host] start " + launch);
        Class<? extends Activity> activity = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, launch).setup();

        long end = System.currentTimeMillis() + Long.getLong("host.seconds", 10) * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }

        View window = controller.get().getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/host/window.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[host] window picture: target/host/window.png");

        controller.pause().stop().destroy();
        FileUtils.deleteDirectory(storage);
        FileUtils.copyDirectory(app.getFilesDir(), storage);
    }
}

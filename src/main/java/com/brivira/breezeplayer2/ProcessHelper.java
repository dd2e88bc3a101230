/*
 * Restarts the app from the UI thread. On API 30 and above it starts a fresh task for the launch
 * activity and then exits, while older versions close the activity, set an alarm that relaunches
 * it one second later, and kill the process.
 */
package com.brivira.breezeplayer2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

public class ProcessHelper {

    public static void restartProcess(final MainActivity context) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // API level 30.
                    Intent restartIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                    Intent mainIntent = Intent.makeRestartActivityTask(restartIntent.getComponent());
                    // The new task has to be started before exit(0), because nothing runs after
                    // the runtime exits.
                    context.startActivity(mainIntent);
                    Runtime.getRuntime().exit(0);
                } else {
                    context.close();

                    PendingIntent restartIntent = PendingIntent.getActivity(context, 0, new Intent(context, context.getClass()), 0);
                    AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    manager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent); // restart application in 1 second.
                    Process.killProcess(Process.myPid());
                }
            }
        });
    }

}

package com.brivira.breezeplayer2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/** BreezeActivityLauncher class.
 A class for running the player activity in response to device boot messages and apk update messages
 */
@SuppressWarnings("unused")
public class BreezeActivityLauncher extends BroadcastReceiver
{
    private final String TAG = "Breeze2ActivityLauncher";
    /** BroadcastReceiver event handler
        When an apk update or boot message is received, start the player activity.
        After an apk update the pending version is also saved as the current version.
     */
    @Override public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        Log.d(TAG, "Recived intent: " + action);
        // The pending version is saved before the launch block below, so a package update both
        // records the new version and restarts the player. A failed save is only logged, and the
        // activity is still started.
        if (action.equals("android.intent.action.MY_PACKAGE_REPLACED"))
        {
            Log.d(TAG, "Detected restart due to package update.");
            Log.d(TAG, "context.getFilesDir() returns: " + context.getFilesDir());
            Version breezeVersion = new Version(context.getFilesDir());
            breezeVersion.setVersion(breezeVersion.getPendingVersion());
            try {
                breezeVersion.saveVersion();
                breezeVersion.deletePendingVersionFile();
            } catch (Exception e) {
                Log.e(TAG, "Unhandled exception thrown while attempting to save the player version to the pending version..: ", e);
            }
        }
        if (action.equals("android.intent.action.BOOT_COMPLETED") || action.equals("android.intent.action.MY_PACKAGE_REPLACED"))
        {
            // On API 29 and above the activity is started with a root shell "am start" command
            // instead of startActivity. Any failure there is only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    BreezeShell.ExecuteAsRoot(new String[]{"am start -n com.brivira.breezeplayer2/.MainActivity -a android.intent.action.VIEW"});
                } catch (Exception e)
                {
                    Log.e(TAG,"Running app start for Android 10+: ", e);
                }
            }
            else {
                Intent i = new Intent(context, MainActivity.class);
                // NEW_TASK is required because a receiver's Context has no activity task to start
                // into.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        }
    }
}

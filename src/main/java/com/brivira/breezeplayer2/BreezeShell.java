package com.brivira.breezeplayer2;

import android.os.Build;
import android.util.Log;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Breeze Shell class.
 * A class for executing shell commands at the OS level.
 */
@SuppressWarnings({"unused", "EmptyCatchBlock"})
public class BreezeShell {
    private static final String TAG = "Breeze2Shell";

    /**
     * Execute a shell command as root.
     * @param command the shell command to run.
     * @return the output from STDOUT and STDERR
     * @throws Shell.ShellDiedException if the root shell had to restart.
     */
    public static Output ExecuteAsRoot(String command) throws Shell.ShellDiedException {
        String[] commands = {command};
        return ExecuteAsRoot(commands);
    }

    /**
     * Execute multiple shell commands as root.
     * @param commands the shell commands to run.
     * @return the output from STDOUT and STDERR
     * @throws Shell.ShellDiedException if the root shell had to restart.
     */
    public static Output ExecuteAsRoot(String commands[]) throws Shell.ShellDiedException {
        Output output = new Output();

        Log.d(TAG, "Executing as root:");
        for (String command : commands){
            Log.d(TAG, command);
        }

        // All commands run in one root shell session from the SU_2 pool. The exit code is only
        // logged, not returned, so callers must look at STDERR to detect failure.
        int exit = Shell.Pool.SU_2.run(commands, output.STDOUT, output.STDERR, true);
        Log.d(TAG, "Command returned with status: " + exit);

        for (String line : output.STDOUT){
            Log.d(TAG, line);
        }

        for (String line : output.STDERR){
            Log.e(TAG, line);
        }
        return output;
    }

    /**
     * Reboot the device immediately.
     * @return the output from STDOUT and STDERR.
     * @throws Shell.ShellDiedException if the root shell had to restart.
     */
    public static Output RestartDeviceAsRoot() throws Shell.ShellDiedException {
        return  ExecuteAsRoot("reboot");
    }

    /**
     * Update the Breeze2 APK in-place.
     * @param apkPath The absolute path to the updated APK file.
     * @return the Output from STDOUT and STDERR.
     * @throws Shell.ShellDiedException if the root shell had to restart.
     */
    public static Output updateApkAsRoot(String apkPath) throws Shell.ShellDiedException {
        Log.d(TAG, "Running 'pm install -r " + apkPath + "'...");
        // Both commands quote the path, so a path with spaces or quotes stays a single argument.
        String[] commands = {"chmod 777 " + shellQuote(apkPath),
                             "pm install -r " + shellQuote(apkPath)};

        return ExecuteAsRoot(commands);
    }

    // Quotes a value so the shell treats it as a single word.
    private static String shellQuote(String value) {
        // Embedded quotes are closed, escaped and reopened: it's becomes 'it'\''s'. A null value
        // becomes 'null'.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    // The lists are filled in place by ExecuteAsRoot, one entry per output line.
    public static class Output {
        List<String> STDOUT = new ArrayList<>();
        List<String> STDERR = new ArrayList<>();
    }

    // If the root shell dies, the canonical path is returned instead. Other devices always get the
    // canonical path. If realpath prints nothing, get(0) throws IndexOutOfBoundsException, which
    // reaches the caller.
    public static String GetRealpath(File filepath) throws IOException {
        String realpath = filepath.getCanonicalPath();
        try {
            if (Build.PRODUCT.equals("ironman3") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // On Ironman3 devices running Android 8.1 or newer, resolve the path with the shell's realpath.
                realpath = ExecuteAsRoot("realpath " + shellQuote(filepath.getCanonicalPath())).STDOUT.get(0);
            }
        } catch (Shell.ShellDiedException e) {
            Log.e(TAG, "Shell died while looking up realpath",e);
        }
        return realpath;
    }
}

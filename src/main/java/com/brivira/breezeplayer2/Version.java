/*
 * Holds two version strings, the installed version and a pending one, each read from its own file
 * under the files directory and written back only by the explicit save methods. splitVersion turns
 * a dotted string into four integers. shouldUpdate compares the installed version with a server
 * version part by part and asks for an update on any difference, upgrade or downgrade, except when
 * the server sends all zeros.
 */
package com.brivira.breezeplayer2;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

public class Version {
    public final String TAG = "Breeze2";
    private String pendingVersion = "00.00.00.0";
    private String version = "00.00.00.0";
    private File versionFile;
    private File pendingVersionFile;

    public Version(File filesDir) {
        versionFile = new File(filesDir, "breezeversion");
        pendingVersionFile = new File(filesDir, "pending_breezeversion");

        try {
            // The whole file content is used with nothing trimmed, so the file must hold only the
            // version text for splitVersion to parse it.
            version = FileUtils.readFileToString(versionFile, StandardCharsets.UTF_8);

        } catch (IOException ex) {
            // If it doesn't exist, use the default "00.00.00.0"
        }

        try {
            pendingVersion = FileUtils.readFileToString(pendingVersionFile, StandardCharsets.UTF_8);

        } catch (IOException ex) {
            // If it doesn't exist, use the default "00.00.00.0"
        }
    }

    public String getVersion() {
        return version;
    }

    /**
     * Changes only memory. saveVersion must be called to persist the new value.
     */
    public void setVersion(String newVersion) {
        version = newVersion;
    }

    public String getPendingVersion() {
        return pendingVersion;
    }

    public void setPendingVersion(String newPendingVersion) {
        this.pendingVersion = newPendingVersion;
    }

    /**
     * Writes the in-memory version over the file's previous content.
     */
    public void saveVersion() throws IOException {
        FileUtils.write(versionFile, version);
    }

    public void savePendingVersion() throws IOException {
        FileUtils.write(pendingVersionFile, pendingVersion);
    }

    /**
     * The in-memory pending version is left unchanged, and a failed delete is not reported.
     */
    public void deletePendingVersionFile() {
        pendingVersionFile.delete();
    }

    public int[] splitVersion(String version) {
        String[] versionTokens = version.split("\\.");
        // Check for valid version length:
        if (versionTokens.length != 3 && versionTokens.length != 4) {
            throw new IllegalArgumentException("Current version string is incorrectly formatted (should be xx.xx.xx or xx.xx.xx.buildnumber): " + this.version);
        }

        int[] retVal = new int[] { Integer.parseInt(versionTokens[0]), Integer.parseInt(versionTokens[1]), Integer.parseInt(versionTokens[2]), 0 };

        if (versionTokens.length == 4) {
            retVal[3] = Integer.parseInt(versionTokens[3]);
        }

        return retVal;
    }

    /**
     * Determines whether the player should update based on the current version and the passed version.
     */
    public boolean shouldUpdate(String newVersion) {
        // CURRENT VERSION INFO
        int[] currentVersion = splitVersion(this.version);
        // Both strings go through splitVersion, so a malformed current or server version throws
        // instead of returning. A three-part and a four-part string with build 0 compare as equal.
        int currentMajorRelease = currentVersion[0];
        int currentMinorRelease = currentVersion[1];
        int currentPatch = currentVersion[2];
        int currentBuildNumber = currentVersion[3];

        // SERVER VERSION INFO
        int[] serverVersion = splitVersion(newVersion);
        int serverMajorRelease = serverVersion[0];
        int serverMinorRelease = serverVersion[1];
        int serverPatch = serverVersion[2];
        int serverBuildNumber = serverVersion[3];

        Log.d(TAG, "current: " + currentMajorRelease + "." + currentMinorRelease + "." + currentPatch + "." + currentBuildNumber);
        Log.d(TAG, "servers: " + serverMajorRelease + "." + serverMinorRelease + "." + serverPatch + "." + serverBuildNumber);

        // Invalid version, just don't do anything.
        if (serverMajorRelease == 0 && serverMinorRelease == 0 && serverPatch == 0 && serverBuildNumber == 0) {
            Log.d(TAG, "Player should NOT update. (invalid version)");
            return false;
        }

        if (currentMajorRelease < serverMajorRelease) {
            Log.d(TAG, "Player SHOULD update (upgrade).");
            return true;

        } else if (currentMajorRelease > serverMajorRelease) {
            Log.d(TAG, "Player SHOULD update (downgrade).");
            return true;

        } else {
            if (currentMinorRelease < serverMinorRelease) {
                Log.d(TAG, "Player SHOULD update (upgrade).");
                return true;

            } else if (currentMinorRelease > serverMinorRelease) {
                Log.d(TAG, "Player SHOULD update (downgrade).");
                return true;

            } else {
                if (currentPatch < serverPatch) {
                    Log.d(TAG, "Player SHOULD update (upgrade).");
                    return true;

                } else if (currentPatch > serverPatch) {
                    Log.d(TAG, "Player SHOULD update (downgrade).");
                    return true;

                } else {
                    if (currentBuildNumber < serverBuildNumber) {
                        Log.d(TAG, "Player SHOULD update (upgrade).");
                        return true;

                    } else if (currentBuildNumber > serverBuildNumber) {
                        Log.d(TAG, "Player SHOULD update (downgrade).");
                        return true;

                    } else {
                        Log.d(TAG, "Player should NOT update. (same version)");
                        return false;

                    }
                }
            }
        }
    }
}

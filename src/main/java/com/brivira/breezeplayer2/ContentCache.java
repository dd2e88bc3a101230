package com.brivira.breezeplayer2;

import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.EnvironmentCompat;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

/**
 * Spreads cached files over the internal cache and every mounted external cache dir. Each entry is
 * addressed by folder name plus file name.
 */
public class ContentCache {

    private final String TAG;
    private MainActivity context;

    // Map of relative paths => CacheDownloads
    private ConcurrentMap<String, CacheDownload> downloads = new ConcurrentHashMap<>(256);

    // List of available cache directories and statistics
    private List<CacheDirectory> cacheDirs = new ArrayList<>();

    // Downloader
    private Downloader downloader = null;


    public ContentCache(MainActivity context) {
        this.context = context;
        this.TAG = this.context.TAG;

        downloader = new Downloader(TAG);
        downloader.allocateThreads(10);

        // Enumerate all possible locations for the cache...
        enumerateCacheLocations();
    }

    // Shuts down the downloader immediately
    public void shutdown() {
        if (downloader != null) {
            downloader.shutdownNow();
            downloader = null;
        }
    }

    public boolean isStorageWritable(File f) {
        String state = EnvironmentCompat.getStorageState(f);
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    // Builds the list of cache directories: the internal cache plus every writable external one
    private void enumerateCacheLocations() {

        // If there aren't any externalLocs, we only have the internal cache
        File[] externalLocs = ContextCompat.getExternalCacheDirs(context);
        File internalCache = context.getCacheDir();

        // Index 0 is always the internal cache; external dirs follow in the order the platform
        // returns them.
        cacheDirs.clear();
        cacheDirs.add(new CacheDirectory(internalCache));

        for (File location : externalLocs) {

            // A volume that is not available has a null entry.
            if (location == null) {
                continue;
            }

            // Only MEDIA_MOUNTED is accepted, so read-only mounts are skipped.
            if (!isStorageWritable(location)) {
                Log.w(TAG, "Skipping dir (likely external) '" + location.getAbsolutePath() + "' " +
                        "because isStorageWritable() failed!");
                continue;
            }

            CacheDirectory cacheDir = new CacheDirectory(location);
            if (cacheDir.getDir() != null && cacheDir.getStats() != null) {
                cacheDirs.add(cacheDir);
            }
        }

        Log.d(TAG, "Enumerated the following cache dirs (cached space is not calculated yet.): ");
        for (CacheDirectory cacheDir : cacheDirs) {
            Log.d(TAG, cacheDir.toString());
        }
    }

    // Deletes files from the cache...
    public void clearCache() {
        // Empties each root but leaves the roots in place. A failure on one entry is logged, and
        // the loop moves on.
        for (CacheDirectory cacheDir : cacheDirs) {
            File cacheDirFile = cacheDir.getDir();

            File[] subs = cacheDirFile.listFiles();
            if (subs != null) {
                for (File f : subs) {
                    try {
                        Log.d(TAG, "Freeing " + f.length() + " bytes of cache space. [" + f.getCanonicalFile() + "]");
                        if (f.isDirectory()) {
                            FileUtils.deleteDirectory(f);

                        } else {
                            if (!f.delete()) {
                                Log.d(TAG, "Unable to delete file '" + f.getCanonicalPath() + "'.");
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Unexpected exception while clearing cache: ", e);
                    }
                }

            }
        }
    }

    /**
     * Returns null when no download for this path was started by this instance.
     */
    public String getDownloadStatus(String folder, String file) {
        String relativePath = CachedFile.getRelativePath(folder, file);
        CacheDownload cacheDownload = downloads.get(relativePath);

        if (cacheDownload == null) {
            return null;
        }
        return cacheDownload.getStatus().toString();
    }


    // Saves the content of String contentStr into the cache
    public boolean saveFile(String contentStr, String folderName, String fileName) {

        // See if this file exists in one of our dirs...
        CacheDirectory cacheDir = CacheDirectory.findExisting(folderName, fileName, cacheDirs);
        // An existing copy is overwritten in its own dir, which avoids leaving a second copy in
        // another root.
        if (cacheDir == null) {

            // If not, then find a dir that can likely support the requested size
            int requestedSize = contentStr.getBytes().length;
            cacheDir = CacheDirectory.findWritable(requestedSize, cacheDirs);

            // If unable to find a solution, return false
            if (cacheDir == null) {
                return false;
            }
        }

        File saveDirectory = cacheDir.getDir(folderName);

        File file = new File(saveDirectory, fileName);
        File md5File = new File(saveDirectory, fileName + ".md5");
        // Rejects names that resolve outside the root, such as "../x", for the file and its .md5
        // companion.
        if (!isWithinDirectory(cacheDir.getDir(), file) || !isWithinDirectory(cacheDir.getDir(), md5File)) {
            return false;
        }
        try {
            // A stored hash of the old content no longer holds once the file is written.
            md5File.delete();

            if (file.exists()) {
                // exists.. write it to a temp file, then rename it over the existing file
                File tmpFile = File.createTempFile(fileName + ".tmp", null, saveDirectory);

                FileUtils.write(tmpFile, contentStr);
                if (!tmpFile.renameTo(file)) {
                    // Rename failed!
                    file.delete();
                    return tmpFile.renameTo(file);
                }

            } else {
                FileUtils.write(file, contentStr);
            }

            return true;

        } catch (Exception e) {

        }

        return false;
    }

    // Deletes a folder (and contents) from the cache
    // This is a convenience method for delete(folder, null)
    public boolean delete(String folderName) {
        return delete(folderName, null);
    }

    // Deletes a file (and its .md5 file) from the cache
    // If file is null, it deletes the entire folder
    public boolean delete(String folderName, String fileName) {

        // See if this file or folder exists in one of our dirs...
        CacheDirectory existingDir = CacheDirectory.findExisting(folderName, fileName, cacheDirs);
        // A missing file or folder counts as successfully deleted.
        if (existingDir == null) {
            return true; // Not found == successful delete
        }

        File saveDirectory = existingDir.getDir(folderName);

        File location = saveDirectory;
        if (fileName != null) {
            location = new File(saveDirectory, fileName);
        }
        // The target and its .md5 companion must both resolve inside the root before anything is
        // deleted.
        if (!isWithinDirectory(existingDir.getDir(), location)
                || (fileName != null && !isWithinDirectory(existingDir.getDir(), new File(saveDirectory, fileName + ".md5")))) {
            return false;
        }

        try {
            // forceDelete removes directories recursively and throws if the target is gone. Any
            // exception makes this method return false.
            FileUtils.forceDelete(location);
            if (fileName != null) {
                File md5File = new File(saveDirectory, fileName + ".md5");
                if (md5File.exists()) {
                    FileUtils.forceDelete(md5File);
                }
            }
            return true;
        } catch (Exception e) {
        }

        return false;
    }

    // Loads content from the cache (if present) and returns as a string
    public String load(String folderName, String fileName) {
        CacheDirectory existingDir = CacheDirectory.findExisting(folderName, fileName, cacheDirs);
        if (existingDir == null) {
            return null;
        }

        File saveDirectory = existingDir.getDir(folderName);
        File file = new File(saveDirectory, fileName);
        if (!isWithinDirectory(existingDir.getDir(), file)) {
            return null;
        }

        try {
            return FileUtils.readFileToString(file);
        } catch (Exception e) {
        }

        return null;
    }

    // Returns JSON object containing all stats about a given file
    public JsonObject stats(String folderName, String fileName) {
        CacheDirectory existingDir = CacheDirectory.findExisting(folderName, fileName, cacheDirs);
        if (existingDir == null) {
            return null;
        }

        File saveDirectory = existingDir.getDir(folderName);
        File file = new File(saveDirectory, fileName);
        if (!isWithinDirectory(existingDir.getDir(), file)) {
            return null;
        }

        JsonObject ret = new JsonObject();

        try {
            ret.addProperty("exists", file.exists());
            ret.addProperty("url", "file://" + file.getCanonicalPath());
            ret.addProperty("size", file.length());
            // Converted to seconds; 1500 ms becomes 1. lastModified() is 0 for a missing file.
            ret.addProperty("mtime", file.lastModified()/1000);

            return ret;
        } catch (Exception e) {

        }

        return null;
    }

    // Returns the MD5 of a cached file, using the stored .md5 file if available
    public String md5(String folderName, String fileName) {

        try {
            CacheDirectory existingDir = CacheDirectory.findExisting(folderName, fileName, cacheDirs);
            if (existingDir == null) {
                return null;
            }

            File saveDirectory = existingDir.getDir(folderName);
            File file = new File(saveDirectory, fileName);
            File md5File = new File(saveDirectory, fileName + ".md5");
            if (!isWithinDirectory(existingDir.getDir(), file) || !isWithinDirectory(existingDir.getDir(), md5File)) {
                return null;
            }

            // A stored .md5 is returned without checking it against the file. saveFile and
            // delete(folder, file) remove it.
            if (md5File.exists()) {
                return FileUtils.readFileToString(md5File, StandardCharsets.UTF_8);
            }

            // Encoded as 32 lowercase hex characters.
            byte[] hash;
            try (FileInputStream in = new FileInputStream(file)) {
                hash = DigestUtils.md5(in);
            }
            String md5 = String.valueOf(Hex.encodeHex(hash));

            // Write the MD5 to a file so we can look it up again later!
            FileUtils.write(md5File, md5);

            return md5;

        } catch (IOException e) {

        }

        return null;
    }

    // Returns the names of the files in the given folder across all cache directories
    public JsonArray listFiles(String dirName) {
        List<String> fileNames = new ArrayList<>();

        for (CacheDirectory cacheDir : cacheDirs) {
            File saveDirectory = cacheDir.getDir(dirName);
            if (saveDirectory.exists() && isWithinDirectory(cacheDir.getDir(), saveDirectory)) {
                File[] files = saveDirectory.listFiles();
                for (File file : files) {
                    fileNames.add(file.getName());
                }
            }
        }

        JsonArray ret = new JsonArray();
        for (String file : fileNames) {
            ret.add(file);
        }

        return ret;
    }

    // Aborts an already-running download, if there is one
    public void abortDownload(String folderName, String fileName) {
        String relativePath = CachedFile.getRelativePath(folderName, fileName);

        CacheDownload cacheDownload = downloads.get(relativePath);
        if (cacheDownload != null) {
            cacheDownload.abort();
        }
    }

    // Downloads file from the given URL into the cache
    public boolean downloadFile(String url, String folder, String filename, long size) {
        // Every root is checked first, so one escaping name refuses the whole download. The file's
        // .md5 companion must resolve inside each root too.
        for (CacheDirectory cacheDir : cacheDirs) {
            if (!isWithinDirectory(cacheDir.getDir(), new File(cacheDir.getDir(folder), filename))
                    || !isWithinDirectory(cacheDir.getDir(), new File(cacheDir.getDir(folder), filename + ".md5"))) {
                Log.e(TAG, "Refusing to download file from '" + url + "' outside of the cache directory.");
                return false;
            }
        }
        try {
            CachedFile cachedFile = new CachedFile(folder, filename, size, cacheDirs);
            String relativePath = cachedFile.getRelativePath();

            CacheDownload cacheDownload = downloads.get(relativePath);
            if (cacheDownload != null) {
                CacheDownload.Status status = cacheDownload.getStatus();
                // Any other status, such as failed or aborted, starts a new download and replaces
                // the map entry.
                if (status == CacheDownload.Status.LOADING || status == CacheDownload.Status.EXISTS) {
                    // Don't re-download. We're downloading now, or we already exist.
                    return true;
                }
            }

            // The download replaces the file, so a stored hash of the old content no longer holds.
            new File(cachedFile.getFile().getPath() + ".md5").delete();

            cacheDownload = new CacheDownload(cachedFile);
            cacheDownload.download(downloader, url, true);

            downloads.put(relativePath, cacheDownload);

            return true;

        } catch (IOException e) {
            Log.e(TAG, "Failed to download file from '" + url + "': ", e);
            return false;
        }
    }

    // Returns true if target resolves to base or to a location below it
    private static boolean isWithinDirectory(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

}

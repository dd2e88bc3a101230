/*
 * Picks where a cached file lives. It reuses a cache directory that already holds subdir/filename,
 * or else reserves size bytes in the first directory with room, or else throws IOException.
 */
package com.brivira.breezeplayer2;

import java.io.File;
import java.io.IOException;
import java.util.List;

class CachedFile {
    private final long size;
    private final File file;               // Name of the file partially or completely on disk
    private final String relativePath;     // JS usable path

    public CachedFile(String subdir, String filename, long _size, List<CacheDirectory> cacheDirectories) throws IOException {
        size = _size;

        CacheDirectory cacheDir;
        // The filename acts as the semaphore, so reuse needs the file itself to exist, and reusing
        // reserves no bytes.
        cacheDir = CacheDirectory.findExisting(subdir, filename, cacheDirectories);
        if (cacheDir == null) {
            cacheDir = CacheDirectory.findWritable(size, cacheDirectories);
            if (cacheDir == null) {
                throw new IOException("CachedFile '" + subdir + "/" + filename + "' does not fit on disk.");
            }
        }

        File dir = cacheDir.getDir(subdir);
        file = new File(dir, filename);
        // Only the parent folder's name is kept, so subdir "a/b" with "x.mp4" gives "b/x.mp4".
        relativePath = getRelativePath(file.getParentFile().getName(), file.getName());
    }

    public File getFile () { return file;}
    public boolean exists () { return file.exists();}
    public String getRelativePath() { return relativePath; }

    public static String getRelativePath(String directory, String filename) {
        return directory + "/" + filename;
    }
}

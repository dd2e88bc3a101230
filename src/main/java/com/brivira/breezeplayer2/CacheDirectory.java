package com.brivira.breezeplayer2;

import android.os.StatFs;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.List;

/** CacheDirectory class.
 *
 * A cache location on a storage volume, tracking the space reserved for files placed in it.
 */
public class CacheDirectory {
    private final float MIN_FREE_RATIO = 0.05f;    // Minimum free space ratio; writes are rejected at or below it.
    private File dir = null;
    private StatFs statFs = null;
    private long cachedBytes = 0;

    public CacheDirectory(File dir) {
        this(dir, 0);
    }

    public CacheDirectory(File _dir, long cached)
    {
        dir = _dir;
        cachedBytes = cached;

        if (dir != null) {
            // StatFs is taken on the given volume before dir is moved to its CACHE subfolder. A
            // null dir leaves statFs null, and isWritable then always returns false.
            statFs = new StatFs(dir.getPath());
            dir = new File(dir, "CACHE");
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
    }

    public File getDir()
    {
        return dir;
    }

    public File getDir(String sub){
        return new File (dir, sub);
    }

    public StatFs getStats() {
        return statFs;
    }

    @SuppressWarnings("WeakerAccess")
    public void cacheBytes (long bytes) {
        cachedBytes += bytes;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isWritable (long bytes, Double readable) {
        if (dir == null){
            return false;
        }

        long available = statFs.getAvailableBytes() - cachedBytes - bytes;
        long total = statFs.getTotalBytes();

        double ratio = (double) available / total;
        // With 0.8 GB available of 16 GB total and nothing cached or requested, the ratio is
        // exactly 0.05, so the write is refused.
        return ratio > MIN_FREE_RATIO;
    }


    @Override
    public String toString() {
        String path    = dir.getAbsolutePath();
        String freekb  = String.valueOf(statFs.getAvailableBytes()/1024.0);
        String cachekb = String.valueOf(cachedBytes/1024.0);
        return "'" + path + "' free space: " + freekb + "kb.  cached space: " + cachekb + "kb.";
    }

    // Scans cache directories to find the first one that can fit these bytes
    //    and reserves the bytes in it
    @Nullable
    public static CacheDirectory findWritable(long bytes, List<CacheDirectory> cacheDirectories) {
        // This is a first fit in list order, so the list order sets the preference. Bytes are
        // reserved only in the chosen directory. Calling again for the same file reserves the
        // bytes a second time.
        CacheDirectory ret = null;
        // Scan for a Cache Directory that has room for us
        for (CacheDirectory cacheDir : cacheDirectories) {
            if (cacheDir.isWritable(bytes, 0.0)) {
                ret = cacheDir;
                ret.cacheBytes(bytes);
                break;
            }
        }
        return ret;
    }

    @SuppressWarnings("SameParameterValue")
    @Nullable
    public static CacheDirectory findExisting(String subdir, String semaphore, List<CacheDirectory> cacheDirectories) {
        //TODO: First match may not be the best choice.
        for (CacheDirectory cacheDir : cacheDirectories) {
            // The subdirectory is looked up inside CACHE. With a null semaphore the subdirectory
            // alone is a match; otherwise the named file must exist too. Nothing is reserved, and
            // the first match in list order wins.
            File checkDir = new File(cacheDir.getDir(), subdir);
            if(checkDir.exists()) {
                if(semaphore == null) {
                    return cacheDir;
                }
                File check = new File(checkDir, semaphore);
                if(check.exists()) {
                    return cacheDir;
                }
            }
        }
        return null;
    }


}

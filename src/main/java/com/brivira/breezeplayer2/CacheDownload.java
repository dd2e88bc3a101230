/*
 * Tracks one asynchronous download of a CachedFile through a volatile status that the downloader's
 * callbacks update from another thread. download sets the first status, then hands the file's
 * parent directory and name to the Downloader along with Finished and Errored callbacks. abort
 * cancels the task only while the status is LOADING.
 */
package com.brivira.breezeplayer2;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Future;

class CacheDownload {
    private final CachedFile cachedFile;       // Name of the file partially or completely on disk
    public enum Status {LOADING, EXISTS, ERRORED, ABORTED}
    /**
     * Stays null until download is called.
     */
    private volatile Status status;
    private Future<?> downloadTask;

    public CacheDownload(CachedFile file) {
        this.cachedFile = file;
    }

    public Status getStatus() {
        return status;
    }

    // Starts an asynchronous download into the cached file's location
    public void download(Downloader downloader, String sourceUrl, boolean overwrite) throws IOException {
        if (cachedFile.exists()) {
                // An existing file without overwrite is marked EXISTS, yet the downloader is still
                // called below with overwrite false.
                status = overwrite ? Status.LOADING : Status.EXISTS;
        } else {
            status = Status.LOADING;
        }

        downloadTask = downloader.downloadFileAsync(
                sourceUrl,
                null,
                cachedFile.getFile().getParentFile().getCanonicalPath(),
                cachedFile.getFile().getName(),
                overwrite,
                new Finished(),
                new Errored());
    }

    public void abort () {
        if (status == Status.LOADING) {
            if (downloadTask != null) {
                // TODO: clean up partial file
                downloadTask.cancel(true);
                downloadTask = null;
            }
            status = Status.ABORTED;
        }
    }

    class Finished implements Downloader.FileCallback {
        @Override
        public void done(File theFile) {
            // A null file from the downloader counts as an error.
            status = (theFile != null) ? Status.EXISTS : Status.ERRORED;
            downloadTask = null;
        }
    }

    class Errored implements Downloader.ErrorCallback {
        @Override
        public void done(int statusCode, File theFile) {
            status = Status.ERRORED;
            downloadTask = null;
        }
    }
}

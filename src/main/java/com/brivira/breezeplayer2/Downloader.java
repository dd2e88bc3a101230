/*
 * Runs HTTP GET downloads with one shared OkHttp client on a fixed thread pool, either collecting
 * the body into a string or streaming it to a file through a temp path that replaces the target
 * only after the whole body is written. allocateThreads must run before downloadAsync or
 * downloadFileAsync, since both submit to the pool, and shutdownNow clears the pool so
 * allocateThreads is needed again afterwards. Results and errors reach the caller through
 * callbacks on the pool thread, while getContentLength blocks the calling thread.
 */
package com.brivira.breezeplayer2;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class Downloader {
    private final String TAG;

    /**
     * Shared by every download task and by getContentLength.
     */
    private OkHttpClient client = null;
    private ExecutorService executorService = null;

    public Downloader(String tag) {
        TAG = tag;

        client = new OkHttpClient();
    }

    /**
     * The pool size caps how many downloads run at the same time.
     */
    public void allocateThreads(int threads) {
        executorService = Executors.newFixedThreadPool(threads);
    }

    /**
     * Interrupts running tasks, waits up to 6 seconds for them, then drops the pool so that a
     * later submit needs a new allocateThreads call.
     */
    public void shutdownNow() {
        if(executorService != null) {
            executorService.shutdownNow();
            try {
                executorService.awaitTermination(6, TimeUnit.SECONDS);
            } catch (Exception ex) {
                Log.e(TAG, "Unhandled exception waiting on executor service to clean up...: ", ex);
            }
            executorService = null;
        }
    }

    interface ContentsCallback {
        void done(String contents);
    }

    interface FileCallback {
        void done(File file);
    }

    interface ErrorCallback {
        void done(int errorCode, File file); // 404 is reported for any download failure.
    }


    /**
     * With no paths the task keeps the body in memory and hands it to contentsCallback as a
     * string; the Future lets the caller cancel by interrupting the task.
     */
    public Future<?> downloadAsync(String url, ContentsCallback contentsCallback, ErrorCallback errorCallback) {
        DownloadFileTask downloadFileTask = new DownloadFileTask(url, null, null, null, false, contentsCallback, null, errorCallback);
        return executorService.submit(downloadFileTask);
    }

    /**
     * If the target already exists and overwrite is false, the task is marked finished when it is
     * built, so run returns at once and neither callback fires.
     */
    public Future<?> downloadFileAsync(String url, AtomicInteger progress, String rootDir, String relPath, boolean overwrite, FileCallback fileCallback, ErrorCallback errorCallback) {
        DownloadFileTask downloadFileTask = new DownloadFileTask(url, progress, rootDir, relPath, overwrite, null, fileCallback, errorCallback);
        return executorService.submit(downloadFileTask);
    }

    /**
     * Sends a GET and reads only the headers, returning -1 when the request fails, the header is
     * missing or its value does not parse; the header name must match "Content-Length" exactly,
     * including case.
     */
    public long getContentLength(String url) {
        Request request = new Request.Builder()
                .url(url)
                .build();

        long contentLength = -1;

        try {
            Response response = client.newCall(request).execute();

            try {
                Headers headers = response.headers();
                for (int i = 0; i < headers.size(); i++) {
                    if (headers.name(i).equals("Content-Length")) {
                        Log.d(TAG, "'" + url + "' header Content-Length: " + headers.value(i));
                        contentLength = Long.parseLong(headers.value(i), 10);
                        break;
                    }
                }
            } catch(Exception ex) {
                Log.e(TAG, "Unhandled exception thrown while parsing response: ", ex);
            } finally {
                // Closing the unread body releases the connection without downloading the content.
                response.body().close();
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception thrown getting content length at '" + url + "'.  ", ex);
        }

        return contentLength;
    }


    /**
     * One download: the constructor resolves the target and temp paths and may mark the task
     * finished, and run performs the request and writes the result.
     */
    private class DownloadFileTask implements Runnable {
        private final String url;
        private final AtomicInteger progress;
        private final FileCallback fileCallback;
        private final ContentsCallback contentsCallback;
        private final ErrorCallback errorCallback;

        /**
         * Both stay null for in-memory downloads, and a null tmpFile is what makes run buffer into
         * memory.
         */
        private File file = null;
        private File tmpFile = null;

        private boolean overwrite = false;
        /**
         * Set only when the target exists and overwrite is false.
         */
        private boolean finished = false;


        public DownloadFileTask(String url, AtomicInteger progress, String rootDir, String relPath, boolean overwrite, ContentsCallback contentsCallback, FileCallback fileCallback, ErrorCallback errorCallback) {
            this.url = url;
            this.progress = progress;
            this.overwrite = overwrite;
            this.contentsCallback = contentsCallback;
            this.fileCallback = fileCallback;
            this.errorCallback = errorCallback;

            // For example, rootDir "/data/x" and relPath "a/b.mp4" give a target of
            // /data/x/a/b.mp4 and a temp path of /data/x/tmp/a/b.mp4; both arguments must be
            // non-null to select file mode.
            if(rootDir != null && relPath != null) {
                file = new File(rootDir, relPath);
                file.getParentFile().mkdirs();

                File tmpDir = new File(rootDir, "tmp");
                tmpFile = new File(tmpDir, relPath);
                tmpFile.mkdirs();

                if(file.exists() && overwrite) {
                    Log.d(TAG, "Overwriting an existing file: " + file.getPath() + ".  Downloading to temp path first: " + tmpFile.getPath() + ".");
                } else if (file.exists() && !overwrite) {
                    Log.d(TAG, "Skipping download.  File already exists: " + file.getPath() + ".");
                    finished = true;
                }
            }
        }

        @Override
        public void run() {
            // Skipped downloads end here without calling any callback.
            if(finished) {
                return;
            }

            Request request = new Request.Builder().url(url).get().build();
            IOException ex = null;

            try {
                Response response = client.newCall(request).execute();
                try(ResponseBody body = response.body()) {
                    // A missing body or a non-2xx status becomes an IOException so that it takes
                    // the same error path as network failures.
                    if (body == null) throw new IOException("ResponseBody was null.");
                    if (!response.isSuccessful()) {
                        throw new IOException("Response returned code " + response.code());
                    }

                    // This is -1 when the server sends no length, which turns off the per-chunk
                    // progress updates below.
                    long contentLength = body.contentLength();

                    // Exactly one destination is opened: the temp file in file mode, or a
                    // ByteArrayOutputStream otherwise, and try-with-resources skips the resource
                    // that is null.
                    try(BufferedSource source = body.source();

                        // This try(...) section handles automatic resource clean-up for the buffers.
                        ByteArrayOutputStream outputStream = tmpFile!=null ? null : new ByteArrayOutputStream(8192);
                        BufferedSink sink = Okio.buffer(tmpFile!=null ? openTmpFileSink() : Okio.sink(outputStream));
                        Buffer buffer = sink.getBuffer()
                    ) {
                        long totalBytesRead = 0;
                        long bytesRead = 0;
                        while(true) {
                            // Reads at most 8192 bytes per pass and returns -1 at end of stream.
                            bytesRead = source.read(buffer, 8192L);
                            if(bytesRead == -1) break;

                            // Pushing each chunk on keeps the buffered data down to about one
                            // chunk in memory.
                            sink.emit();

                            totalBytesRead += bytesRead;

                            if(progress != null && contentLength > 0) {
                                // For example, 4096 of 16384 bytes read gives 25. An unknown or
                                // zero length leaves the progress until the end.
                                int percentComplete = Math.round(totalBytesRead * 100f / contentLength);
                                progress.set(percentComplete);
                            }
                        }

                        // The flush must come before the rename and before outputStream is read,
                        // or the tail of the data could still be in the buffer.
                        sink.flush();
                        if(progress != null) {
                            progress.set(100);
                        }

                        if(tmpFile != null) {
                            // The target is touched only after the full body has been written, so
                            // a failed download leaves any old file in place.
                            if(file.exists()) file.delete();
                            tmpFile.renameTo(file);
                        }

                        if(contentsCallback != null) {
                            // toString decodes the bytes with the platform default charset.
                            String contents = outputStream != null ? outputStream.toString() : "";
                            contentsCallback.done(contents);
                        }

                        if(fileCallback != null) {
                            fileCallback.done(file);
                        }
                    } catch(InterruptedIOException iex) {
                        // Restores the interrupt flag so that the pool thread still sees a cancel
                        // or a shutdownNow.
                        Thread.currentThread().interrupt();
                        ex = iex;
                    } catch(IOException iex) {
                        ex = iex;
                    }
                }
            } catch(InterruptedIOException iex) {
                Thread.currentThread().interrupt();
                ex = iex;
            } catch(IOException iex) {
                ex = iex;
            }

            // Failures from both try levels meet here; the callback gets the target file, which is
            // null for in-memory downloads.
            if(ex != null) {
                Log.e(TAG, "Error while downloading file '" + url + "': " + ex.toString());
                ex.printStackTrace();

                if(errorCallback != null) {
                    errorCallback.done(404, file);
                }
            }
        }

        // Removes any leftover temp file before opening a fresh sink on it.
        private okio.Sink openTmpFileSink() throws IOException {
            if(tmpFile.exists()) {
                tmpFile.delete();
            }
            return Okio.sink(tmpFile);
        }

    }

}

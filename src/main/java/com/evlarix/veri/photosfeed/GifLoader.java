/*
 * Loads an animated GIF by id in three tiers: a process-wide in-memory LRU of decoded drawables,
 * then the file GifCache keeps in the app cache directory, then a network download. Memory and
 * disk hits call back at once with a true flag. Downloads run as a GifDownloadTask on the executor
 * given to the constructor; the task writes the bytes through GifCache, decodes the written file
 * and calls back on the main thread with false. Each loader tracks one pending download, and a new
 * request cancels it.
 */
package com.evlarix.veri.photosfeed;

import android.content.Context;
import android.os.AsyncTask;
import android.util.LruCache;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.evlarix.veri.AppUtils;
import com.evlarix.veri.VeriApplication;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.misc.Callback;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Executor;

import pl.droidsonroids.gif.GifDrawable;

public class GifLoader {
    private static String logTag = "e";

    /**
     * The budget is a tenth of VeriApplication.availableMemory. Each entry counts as its frame
     * buffer size in bytes.
     */
    private static LruCache<Long, GifDrawable> gifCache = new LruCache<Long, GifDrawable>(VeriApplication.availableMemory / 10) {
        @Override
        protected int sizeOf(Long key, GifDrawable value) {
            return value.getFrameByteCount();
        }
    };

    Executor executor;
    /**
     * Set only on the disk-file path of loadGif; memory hits and downloads leave it unchanged.
     */
    private GifDrawable currentGif;
    private GifDownloadTask loadTask;

    public GifLoader(Executor executor) {
        this.executor = executor;
    }

    static String getLogTag() {
        return logTag;
    }

    public GifDrawable getCurrentGif() {
        return currentGif;
    }

    public void loadGif(final Context context, final long gifId, int width, String mediaKey, final Callback callback, final Callback gifFailedCallback) {

        // cancel pending download task
        if (loadTask != null && !loadTask.isCancelled()) {
            // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the earlier
            // request's callback is never called; true allows the worker thread to be interrupted.
            loadTask.cancel(true);
        }

        // Keyed by gifId alone, so requests with the same id and different mediaKey share one
        // entry.
        GifDrawable cached = gifCache.get(gifId);
        if (cached != null) {
            callback.onResult(cached, true);

        } else {
            File cachedFile = GifCache.getInstance().getGifFile(context, gifId);
            if (cachedFile.exists()) {
                try {
                    // LinkageError is caught along with IOException, so a failure in the native
                    // decoder takes the same delete-and-fail path as an unreadable file.
                    currentGif = new GifDrawable(cachedFile);
                } catch (IOException | LinkageError e) {
                    e.printStackTrace();
                    VeriLog.logError(logTag, "error getting gif from file: " + e);
                    currentGif = null;
                }

                if (currentGif != null) {
                    gifCache.put(gifId, currentGif);
                    callback.onResult(getCurrentGif(), true);

                } else {
                    // Removing the unreadable file means the next request for this id downloads it
                    // again.
                    GifCache.getInstance().deleteGif(context, gifId);
                    gifFailedCallback.onResult();
                }

            } else {
                VeriLog.logInfo(logTag, "not found in cache, retrieving gif from url");
                // Only the success callback is passed to the task, so a failed download ends in a
                // log entry and neither callback runs.
                loadTask = new GifDownloadTask(context, AppUtils.getGifUrl(gifId, mediaKey), gifId, callback);
                loadTask.executeOnExecutor(executor);
            }
        }
    }


    /**
     * Static, so it holds no reference to the loader; it reaches the shared static LRU directly.
     */
    private static class GifDownloadTask extends AsyncTask<Void, Integer, GifDrawable> {
        String url;
        Callback callback;
        long gifId;
        Context context;

        public GifDownloadTask(Context context, String url, long gifId, Callback callback) {
            this.url = url;
            this.gifId = gifId;
            this.callback = callback;
            this.context = context;
        }

        /**
         * Runs on the executor thread. GifCache.cacheGif saves the stream and closes it, and the
         * drawable is then decoded from the path getGifFile gives, which is the file cacheGif just
         * wrote. Any caught failure returns null.
         */
        protected GifDrawable downloadGif(Void... voids) {
            try {
                URL gifUrl = new URL(url);
                // Wraps the connection with Firebase Performance Monitoring so the request is
                // timed; the returned object is still used as a plain URLConnection.
                URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(gifUrl.openConnection());
                connection.connect();
                InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);
                GifCache.getInstance().cacheGif(context, input, gifId);

                if (connection instanceof HttpURLConnection)
                    ((HttpURLConnection) connection).disconnect();
                input.close();

                File theFile = GifCache.getInstance().getGifFile(context, gifId);

                GifDrawable newGif = new GifDrawable(theFile);
                return newGif;

            } catch (MalformedURLException e) {
                e.printStackTrace();
                VeriLog.logError(GifLoader.getLogTag(), "malformed url retrieving gif: " + e);

            } catch (IOException | LinkageError e) {
                e.printStackTrace();
                VeriLog.logError(GifLoader.getLogTag(), "ioException retrieving gif: " + e);
            }
            return null;
        }

        /**
         * Called on the main thread through onPostExecute. A decoded gif goes into the memory
         * cache before the callback receives it with the false flag; a null result is only logged.
         */
        protected void deliverGif(GifDrawable newGif) {
            super.onPostExecute(newGif);
            if (newGif != null) {
                gifCache.put(gifId, newGif);
                callback.onResult(newGif, false);

            } else {
                VeriLog.logError(GifLoader.getLogTag(), "null gif drawable onPostExecute");
            }
        }

        @Override
        protected GifDrawable doInBackground(Void... voids) {
            return downloadGif(voids);
        }

        @Override
        protected void onPostExecute(GifDrawable result) {
            deliverGif(result);
        }
    }
}

/*
 * Downloads a video from a URL on an AsyncTask worker thread, stores it through GifCache as an MP4
 * keyed by cacheId, and reports the result on the main thread. doInBackground delegates to
 * downloadVideo, which returns a file Uri on success. On failure it returns null and keeps the
 * exception in error. onPostExecute passes the result to deliverResult, which calls the
 * UriCallback with the Uri or the ErrorCallback with the saved exception.
 */
package com.evlarix.veri.photosfeed;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.evlarix.veri.VeriLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class VideoCacheTask extends AsyncTask<Void, Object, Uri> {

    String url;
    long cacheId;
    com.evlarix.veri.photosfeed.UriCallback callback;
    com.evlarix.veri.misc.ErrorCallback errorHandler;
    Context context;
    final String logTag = this.getClass().getSimpleName();
    /**
     * Written by downloadVideo on the worker thread and read by deliverResult. AsyncTask makes
     * values written in doInBackground visible to onPostExecute.
     */
    Exception error;

    public VideoCacheTask(Context context, String url, long cacheId, com.evlarix.veri.photosfeed.UriCallback callback, com.evlarix.veri.misc.ErrorCallback errorHandler) {
        this.url = url;
        this.cacheId = cacheId;
        this.context = context;
        this.callback = callback;
        this.errorHandler = errorHandler;
        this.error = null;
    }

    protected Uri downloadVideo(Void... params) {
        InputStream input = null;
        URLConnection urlConnection = null;
        try {
            URL url = new URL(this.url);
            VeriLog.logInfo(this.logTag, "url: " + url);
            // Wraps the connection with Firebase Performance network instrumentation before
            // connecting.
            urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            urlConnection.connect();

            input = new BufferedInputStream(urlConnection.getInputStream(), 8192);

            VeriLog.logInfo(this.logTag, "caching mp4: " + this.cacheId);
            File file = com.evlarix.veri.photosfeed.GifCache.getInstance().cacheMedia(this.context, input, this.cacheId, com.evlarix.veri.photosfeed.GifCache.MediaType.MP4);
            // cacheMedia deletes a partial file instead of throwing.
            if (!file.exists()) throw new IOException("caching mp4 failed: " + this.cacheId);
            // A file Uri that points at the cached local copy.
            return Uri.fromFile(file);
        } catch (MalformedURLException e) {
            this.error = e;
            e.printStackTrace();
        } catch (IOException e) {
            this.error = e;
            e.printStackTrace();
        } finally {
            // Closed only after cacheMedia has consumed the stream; the http connection is released.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Only HTTP connections have disconnect, which releases the underlying socket.
            if (urlConnection instanceof HttpURLConnection) {
                ((HttpURLConnection) urlConnection).disconnect();
            }
        }
        // Reached only after a caught exception; null makes deliverResult call errorHandler.
        return null;
    }

    protected void deliverResult(Uri uri) {
        super.onPostExecute(uri);
        if (uri == null) this.errorHandler.onError(this.error);
        else this.callback.onUriReady(uri);
    }

    @Override
    protected Uri doInBackground(Void[] objects) {
        return this.downloadVideo(objects);
    }

    @Override
    protected void onPostExecute(Uri uri) {
        this.deliverResult(uri);
    }
}

package com.evlarix.veri.storage;

import android.content.Context;

import com.evlarix.veri.VeriLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Object storage: uploads a file under a key and downloads an object by bucket and key, over HTTP
 * against the storage URL setting (PUT and GET of <storage url>/<bucket>/<key>). Both calls block
 * and call back on the caller's thread before they return, so callers run them off the main thread.
 */
public class CloudStorage {

    private static final String tag = "CloudStorage";

    /**
     * Upload kinds: 0 photo and 2 video of an event (keys v4/image/..., v4/video/...), 3 avatar
     * (avatar/<userId>.jpg), 4 event image (<eventId>.jpg), 5 full-length video (<email>/<uuid>.mp4).
     */
    private static final String[] BUCKETS = {"veri-uploads", "veri-uploads", "veri-uploads",
            "veri-avatars", "veri-events", "veri-uploads"};

    public interface UploadCallback {
        void onSuccess();

        void onError(String message);

        /**
         * The credentials were refreshed: call again.
         */
        void onRetry();
    }

    public interface DownloadCallback {
        /**
         * The stream is open only while this runs.
         */
        void onSuccess(InputStream inputStream);

        void onError(String message);

        void onRetry();
    }

    private final String baseUrl;
    private final OkHttpClient client = new OkHttpClient();

    public CloudStorage(Context context, String storageUrl) {
        baseUrl = storageUrl.endsWith("/") ? storageUrl : storageUrl + "/";
    }

    /**
     * The address of an object, for loading it straight into a view.
     */
    public String getUrl(String bucket, String key) {
        return baseUrl + bucket + "/" + key;
    }

    public void upload(String key, File file, int kind, UploadCallback callback) {
        String type = (kind == 2 || kind == 5) ? "video/mp4" : "image/jpeg";
        Request request = new Request.Builder()
                .url(getUrl(BUCKETS[kind], key))
                .put(RequestBody.create(MediaType.get(type), file))
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful()) {
                callback.onSuccess();
            } else {
                callback.onError("upload of " + key + " failed: " + response.code() + " " + response.message());
            }
        } catch (IOException e) {
            VeriLog.logError(tag, "upload of " + key + " failed: " + e);
            callback.onError(String.valueOf(e.getMessage()));
        }
    }

    public void download(String bucket, String key, DownloadCallback callback) {
        Request request = new Request.Builder().url(getUrl(bucket, key)).get().build();
        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful()) {
                callback.onSuccess(response.body().byteStream());
            } else {
                callback.onError("download of " + key + " failed: " + response.code() + " " + response.message());
            }
        } catch (IOException e) {
            VeriLog.logError(tag, "download of " + key + " failed: " + e);
            callback.onError(String.valueOf(e.getMessage()));
        }
    }
}

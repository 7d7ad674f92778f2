/*
 * Picks and downloads a default event image into a fixed cache file. loadImagePaths fetches a map
 * from event-type keys to candidate image paths and stores it. loadDefaultImage then chooses one
 * path at random for the given key and copies the download over the cache file, which getImageFile
 * exposes for the event upload. Until the paths arrive, or when a key has no entry, nothing is
 * downloaded.
 */
package com.evlarix.veri.createevent.datetime;

import android.util.Log;

import com.evlarix.veri.AppComponents;
import com.evlarix.veri.AppUtils;
import com.evlarix.veri.VeriLog;
import com.evlarix.veri.api.Callback;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Random;

import okhttp3.ResponseBody;

public class DefaultImageHandler {

    /**
     * Null until loadImagePaths succeeds; it maps a type key, such as "babyshower", to a list of
     * image paths.
     */
    private Map<String, List<String>> imagePaths;
    private String logTag = "DefaultImageHandler";

    AppComponents appContainer;

    public DefaultImageHandler(AppComponents container) {
        appContainer = container;
    }

    /**
     * Both the download target and the file returned by getImageFile, so a later download replaces
     * the image an earlier one wrote.
     */
    private File getCacheFile() {
        return appContainer.getCacheDirs().getEventImageFile();
    }

    public File getImageFile() {
        return getCacheFile();
    }

    public void loadDefaultImage(String eventType) {
        AppUtils.getFileUri(appContainer.getPlatformUtils().getContext(), getCacheFile());
        Log.i(logTag, "event image key: " + eventType);

        if (imagePaths != null && imagePaths.containsKey(eventType)) {
            List<String> eventTypeImages = imagePaths.get(eventType);

            long timeNow = System.currentTimeMillis();
            // The generator is seeded with the current time, and nextInt(size) gives an index from
            // 0 to size-1; for a list of three paths it picks 0, 1 or 2.
            Random generator = new Random(timeNow);
            int index = generator.nextInt(eventTypeImages.size());
            final String path = eventTypeImages.get(index);

            appContainer.getDataRepo().downloadFile(path, new Callback<ResponseBody>() {
                @Override
                public void onError(String message) {
                    // no-op
                }

                @Override
                public void onSuccess(ResponseBody response, Object... args) {
                    VeriLog.logInfo(logTag,
                            "successfully retrieved default image from s3 -> " + path);

                    InputStream data = response.byteStream();
                    if (data != null) {
                        // The image bytes are written to the cache file only when the response
                        // provides a stream.
                        AppUtils.copyStreamToFile(data, DefaultImageHandler.this.getCacheFile());
                    }
                }
            });
        } else {
            VeriLog.logInfo(logTag, "no image paths found for " + eventType);
        }
    }

    public void loadImagePaths() {
        appContainer.getDataRepo().getImagePaths(new Callback<Map<String, List<String>>>() {
            @Override
            public void onError(String message) {
                // no-op
            }

            @Override
            public void onSuccess(Map<String, List<String>> response, Object... args) {
                // Replaces any earlier map; errors leave it unchanged, including null when no
                // fetch has succeeded yet.
                imagePaths = response;
            }
        });
    }
}

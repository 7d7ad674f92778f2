/*
 * Provides the event image file. fetchDefaultImages stores a map from type key to stock image
 * paths in imagePaths via ImageMapCallback. loadRandomImage first writes the storage provider's
 * default image to the event image file; if the map has the key, it downloads one random path from
 * it, and ImageDownloadCallback overwrites the same file. Before the map arrives, or for an
 * unknown key, only the default image is written.
 */
package com.evlarix.veri.createevent.viewmodel;

import android.util.Log;

import com.evlarix.veri.AppLogger;
import com.evlarix.veri.ServiceLocator;
import com.evlarix.veri.Utils;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class DefaultImageHandler {
    ServiceLocator serviceLocator;

    /**
     * Stays null until the path fetch succeeds.
     */
    Map<String, List<String>> imagePaths;
    String tag = "DefaultImageHandler";

    public DefaultImageHandler(ServiceLocator serviceLocator){
        this.serviceLocator = serviceLocator;
    }

    final File getImageDirectory(){
        return serviceLocator.getImageFileProvider().getEventImageFile();
    }

    public File getDirectory() {
        return getImageDirectory();
    }

    public void loadRandomImage(String tag) {
        // first store the default image; a stock image replaces it in the callback
        Utils.copyStreamToFile(serviceLocator.getStorageProvider().getDefaultImage(), getImageDirectory());

        Log.i(this.tag, "event image key: " + tag);
        if(imagePaths != null && imagePaths.containsKey(tag)) {
            List<String> list = imagePaths.get(tag);
            // Picks a uniform index below the list size; for example, three paths give index 0, 1
            // or 2.
            String fileName = list.get(new Random(System.currentTimeMillis()).nextInt(list.size()));

            serviceLocator.getDbRepo().downloadImage(fileName, new ImageDownloadCallback(this, fileName));
        }else{
            AppLogger.logInfo(this.tag,"no image paths found for " + tag);
        }
    }

    public void fetchDefaultImages() {
        serviceLocator.getDbRepo().fetchDefaultImagePaths(new ImageMapCallback(this));
    }
}

/*
 * Singleton that stores GIF and MP4 media as files named by media id, in gif/ and mp4/ folders.
 * cacheFile writes into the app's files directory and getFileUri looks there. cacheGif, getGifFile
 * and deleteGif use the cache directory instead. pruneCache trims the files-directory folders to
 * at most 50 GIF and 20 MP4 files, deleting the extras that CacheFileComparator sorts first.
 */
package com.evlarix.veri.photosfeed;

import android.content.Context;
import android.net.Uri;

import com.evlarix.veri.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

public class MediaCache {

    public enum MediaType {
        GIF,
        MP4
    }

    final String gifDir = "gif/";
    final String mp4Dir = "mp4/";
    /**
     * Limits read by pruneCache; they are not final, so they can be changed at runtime.
     */
    int maxGifFiles = 50;
    int maxMp4Files = 20;
    final String tag = MediaCache.class.getSimpleName();
    /**
     * Created eagerly when the class loads; getInstance always returns this one object.
     */
    private static MediaCache instance = new MediaCache();

    private MediaCache() {
    }

    public static MediaCache getInstance() {
        return instance;
    }

    /**
     * Creates the folder if it is missing, then deletes the files beyond limit i, taking them from
     * the front of the order that CacheFileComparator gives.
     */
    private void pruneDirectory(File parentFile, int i) {
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }
        File[] fileArr = parentFile.listFiles();
        // With 57 files and i = 50, length is 7, so the first seven files after sorting are
        // deleted. At or under the limit, nothing is deleted.
        if (fileArr.length > i) {
            int length = fileArr.length - i;
            AppLogger.logInfo(tag, "pruning " + length + " files in " + parentFile.getAbsolutePath());
            Arrays.sort(fileArr, new CacheFileComparator(this));
            for (int i2 = 0; i2 < length; i2++) {
                AppLogger.logInfo(tag, "deleting cached file: " + fileArr[i2].getAbsolutePath() + ", last mod: " + fileArr[i2].lastModified());
                fileArr[i2].delete();
            }
        }
    }

    /**
     * Copies in 1 KB chunks until read returns a non-positive count. On any exception the partial
     * file is deleted, so no truncated media is left on disk.
     */
    private void copyStreamToFile(InputStream inputStream, File file) {
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            byte[] bArr = new byte[1024];
            while (true) {
                int read = inputStream.read(bArr);
                if (read > 0) {
                    fileOutputStream.write(bArr, 0, read);
                } else {
                    fileOutputStream.close();
                    inputStream.close();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
        } finally {
            // Closes the input stream on every path, including after the loop has already closed
            // it.
            try {
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a file Uri only when the media already exists under the files directory, and null
     * otherwise.
     */
    public Uri getFileUri(Context context, long mediaId, MediaType mediaType) {
        String dir;
        String fileExtension;

        switch (mediaType) {
            case GIF:
                fileExtension = ".gif";
                dir = gifDir;
                break;
            case MP4:
                fileExtension = ".mp4";
                dir = mp4Dir;
                break;
            default:
                fileExtension = null;
                dir = null;
                break;
        }
        // For example, media id 42 as MP4 resolves to mp4/42.mp4 under getFilesDir().
        File file = new File(context.getFilesDir(), dir + String.valueOf(mediaId) + fileExtension);
        if (file.exists()) {
            return Uri.fromFile(file);
        }
        return null;
    }

    public File getGifFile(Context context, long mediaId) {
        return new File(context.getCacheDir(), gifDir + String.valueOf(mediaId) + ".gif");
    }

    /**
     * Writes the stream to gif/<id>.gif under the cache directory, creating the folder first if
     * needed.
     */
    public File cacheGif(Context context, InputStream inputStream, long mediaId) {
        File cacheDir = new File(context.getCacheDir() + "/" + gifDir);
        if (!cacheDir.exists()) {
            AppLogger.logInfo(tag, "cache dir doesn't exist, now made dir?: " + cacheDir.mkdirs());
        }
        File outputFile = new File(cacheDir, String.valueOf(mediaId) + ".gif");
        copyStreamToFile(inputStream, outputFile);
        // Logged after the copy. If the copy failed, the file was deleted, and File.length reports
        // 0 for it.
        AppLogger.logInfo(tag, "caching file: " + outputFile.getAbsolutePath() + ", size: " + outputFile.length());
        return outputFile;
    }

    /**
     * Same steps as cacheGif, but for either type and under the files directory, which pruneCache
     * trims later.
     */
    public File cacheFile(Context context, InputStream inputStream, long mediaId, MediaType mediaType) {
        String fileExtension;
        String dir;

        switch (mediaType) {
            case GIF:
                fileExtension = ".gif";
                dir = gifDir;
                break;
            case MP4:
                fileExtension = ".mp4";
                dir = mp4Dir;
                break;
            default:
                fileExtension = null;
                dir = null;
                break;
        }
        File cacheDir = new File(context.getFilesDir() + "/" + dir);
        if (!cacheDir.exists()) {
            AppLogger.logInfo(tag, "cache dir doesn't exist, now made dir?: " + cacheDir.mkdirs());
        }
        File outputFile = new File(cacheDir, String.valueOf(mediaId) + fileExtension);
        copyStreamToFile(inputStream, outputFile);
        AppLogger.logInfo(tag, "caching file: " + outputFile.getAbsolutePath() + ", size: " + outputFile.length());
        return outputFile;
    }

    /**
     * Prunes only the files-directory folders; GIFs that cacheGif writes to the cache directory
     * are not counted.
     */
    public void pruneCache(Context context) {
        pruneDirectory(new File(context.getFilesDir(), gifDir), maxGifFiles);
        pruneDirectory(new File(context.getFilesDir(), mp4Dir), maxMp4Files);
    }

    /**
     * Deletes the cache-directory file from getGifFile, not a file stored by cacheFile.
     */
    public void deleteGif(Context context, long mediaId) {
        getGifFile(context, mediaId).delete();
    }
}

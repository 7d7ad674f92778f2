/*
 * Keeps downloaded GIF and MP4 files on device storage, named by numeric id as "<id>.gif" or
 * "<id>.mp4". One shared instance writes streams to disk with cacheGif (app cache directory) or
 * cacheMedia (app files directory), finds them with getGifFile and getMediaUri, and removes them
 * with deleteGif. pruneCache bounds the files-directory folders by deleting the files with the
 * oldest modification times.
 */
package com.evlarix.veri.photosfeed;

import android.content.Context;
import android.net.Uri;

import com.evlarix.veri.VeriLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

public class GifCache {
    final String tag = getClass().getSimpleName();
    private static GifCache instance = new GifCache();

    final String gifDir = "gif/";
    final String mp4Dir = "mp4/";

    /**
     * Limits applied by pruneCache: 50 files in gif/ and 20 in mp4/ under the files directory.
     */
    int maxGifFiles = 50;
    int maxMp4Files = 20;

    public enum MediaType {
        GIF, MP4
    }

    private GifCache() {
        // constructor for singleton
    }

    public static GifCache getInstance() {
        return instance;
    }

    /**
     * The directory is created first so listFiles has a directory to list. With 57 files and
     * maxFiles 50, toDelete is 7 and the 7 oldest files are removed.
     */
    private void pruneDirectory(File dir, int maxFiles) {
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File[] files = dir.listFiles();
        if (files.length > maxFiles) {
            int toDelete = files.length - maxFiles;
            VeriLog.logInfo(tag, "pruning " + toDelete + " files in " + dir.getAbsolutePath());
            // oldest files first
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File file, File file2) {
                    // Ascending by lastModified, so index 0 is the oldest file and the delete loop
                    // starts there.
                    return Long.valueOf(file.lastModified()).compareTo(file2.lastModified());
                }
            });
            for (int ii = 0; ii < toDelete; ii++) {
                VeriLog.logInfo(tag, "deleting cached file: " + files[ii].getAbsolutePath() + ", last mod: " + files[ii].lastModified());
                files[ii].delete();
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns 0 or less. Any exception deletes the partly
     * written file, and the input stream is closed on every path, so callers cannot reuse it
     * afterwards.
     */
    private void copyStreamToFile(InputStream input, File file) {
        try {
            OutputStream output = new FileOutputStream(file);
            try {
                byte[] data = new byte[1024];
                int count;
                while ((count = input.read(data)) > 0) {
                    output.write(data, 0, count);
                }
            } finally {
                output.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            file.delete();
        } finally {
            try {
                input.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns a file Uri for files-directory media written by cacheMedia, or null when no file
     * exists for that id and type.
     */
    public Uri getMediaUri(Context context, long id, MediaType type) {
        String prefix = null;
        String ext = null;

        switch (type) {
            case GIF:
                prefix = gifDir;
                ext = ".gif";
                break;
            case MP4:
                prefix = mp4Dir;
                ext = ".mp4";
                break;
        }

        File f = new File(context.getFilesDir(), prefix + String.valueOf(id) + ext);
        return f.exists() ? Uri.fromFile(f) : null;
    }

    /**
     * Points into the cache directory, the same path cacheGif writes to, not the files directory
     * used by cacheMedia and pruneCache.
     */
    public File getGifFile(Context context, long gifId) {
        return new File(context.getCacheDir(), gifDir + String.valueOf(gifId) + ".gif");
    }

    public File cacheGif(Context context, InputStream input, long gifId) {
        File savePath = new File(context.getCacheDir() + "/" + gifDir);
        if (!savePath.exists()) {
            boolean directoryCreated = savePath.mkdirs();
            VeriLog.logInfo(tag, "cache dir doesn't exist, now made dir?: " + directoryCreated);
        }
        File newFile = new File(savePath, String.valueOf(gifId) + ".gif");
        copyStreamToFile(input, newFile);

        VeriLog.logInfo(tag, "caching file: " + newFile.getAbsolutePath() + ", size: " + newFile.length());
        // The File is returned even when the copy failed; it has then been deleted, so the logged
        // size is 0.
        return newFile;
    }

    /**
     * Same write path as cacheGif, but under the files directory, with folder and extension chosen
     * from type.
     */
    public File cacheMedia(Context context, InputStream input, long gifId, MediaType type) {
        String prefix = null;
        String ext = null;
        switch (type) {
            case GIF:
                prefix = gifDir;
                ext = ".gif";
                break;
            case MP4:
                prefix = mp4Dir;
                ext = ".mp4";
                break;
        }

        File savePath = new File(context.getFilesDir() + "/" + prefix);
        if (!savePath.exists()) {
            boolean directoryCreated = savePath.mkdirs();
            VeriLog.logInfo(tag, "cache dir doesn't exist, now made dir?: " + directoryCreated);
        }
        File newFile = new File(savePath, String.valueOf(gifId) + ext);
        copyStreamToFile(input, newFile);

        VeriLog.logInfo(tag, "caching file: " + newFile.getAbsolutePath() + ", size: " + newFile.length());
        return newFile;
    }

    /**
     * Trims only the gif/ and mp4/ folders under the files directory, where cacheMedia writes;
     * files from cacheGif sit in the cache directory and are not counted.
     */
    public void pruneCache(Context context) {
        File gifDir = new File(context.getFilesDir(), "gif/");
        File mp4Dir = new File(context.getFilesDir(), "mp4/");
        pruneDirectory(gifDir, maxGifFiles);
        pruneDirectory(mp4Dir, maxMp4Files);
    }

    /**
     * Deletes the cache-directory copy that getGifFile names; if it is absent, File.delete just
     * returns false.
     */
    public void deleteGif(Context context, long gifId) {
        File gif = getGifFile(context, gifId);
        gif.delete();
    }
}

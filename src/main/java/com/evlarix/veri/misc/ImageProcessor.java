/*
 * Loads images from content URIs at reduced resolution, turns them upright using their EXIF
 * orientation, and writes them out as compressed files. loadBitmap opens the URI and hands the
 * stream to decodeDownsampled, which reads the size and then reopens the URI to decode the pixels.
 * getExifRotation converts the EXIF tag into degrees for rotateByExif. saveThumbnail chains
 * loading, a square crop, scaling, rotation and saveBitmap; rotateToUpright chains loading,
 * rotation and a full-quality save. Caught I/O failures are logged or printed and leave a null or
 * unchanged result instead of propagating.
 */
package com.evlarix.veri.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import com.evlarix.veri.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageProcessor {

    /**
     * Takes the {@code orientation} constant from exif data and returns
     * the appropriate rotation in degrees for Bitmap, or -1 if it is unknown.
     */

    private static int getExifRotation(ExifInterface exif) {

        // A missing tag defaults to normal, so untagged images give 0; mirrored and transposed
        // orientation values reach the default branch, so callers leave such images unrotated.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        switch(orientation)
        {
            case ExifInterface.ORIENTATION_NORMAL:
                return 0;
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return -1;
        }
    }

    /**
     * Returns null when the URI cannot be opened, otherwise whatever decodeDownsampled returns,
     * which may also be null; the stream opened here is closed here.
     */
    public static Bitmap loadBitmap(Context c, Uri uri){
        InputStream is = null;
        Bitmap bmp = null;
        try {
            is = c.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            AppLogger.logInfo("ImageProcessor", "Unable to open inputStream for uri: " + uri);
            AppLogger.logInfo("ImageProcessor",e.getMessage());
        }
        if(is != null){
            bmp = decodeDownsampled(c, is, uri);
            try {
                is.close();
            } catch (IOException e) {
                AppLogger.logInfo("ImageProcessor", "Unable to close inputStream for uri: " + uri);
            }
        } else {
            AppLogger.logInfo("ImageProcessor", "Unable to load bitmap from uri: " + uri + ". InputStream=null");
        }
        return bmp;
    }

    /**
     * For 90, 180 or 270 degrees this returns a new bitmap and does not recycle the input, so the
     * caller then owns both; in every other case it returns the same instance.
     */
    public static Bitmap rotateByExif(Context c, Uri uri, Bitmap bmp){
        // determine file rotation
        int rotation = -1;
        // The InputStream constructor of ExifInterface needs API 24, so older devices go straight
        // to the path lookup below.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try (InputStream in = c.getContentResolver().openInputStream(uri)) {
                ExifInterface ei = new ExifInterface(in);
                rotation = getExifRotation(ei);
                AppLogger.logInfo("ImageProcessor", "orientation from input stream exif: " + rotation);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                AppLogger.logError("ImageProcessor","file not found: " + e);
            } catch (IOException e) {
                e.printStackTrace();
                AppLogger.logError("ImageProcessor","io exception: " + e);
            }
        }
        // Runs when the stream attempt is skipped, fails or gives an unknown value; uri.getPath()
        // names a readable file mainly for file URIs, and when it does not, the exception is
        // logged and rotation stays -1.
        if (rotation == -1) {
            try {
                ExifInterface ei = new ExifInterface(uri.getPath());
                rotation = getExifRotation(ei);
                AppLogger.logInfo("ImageProcessor", "orientation from uri path exif: " + rotation);
            } catch (IOException e) {
                AppLogger.logError("ImageProcessor","exception getting exif: " + e.getLocalizedMessage());
            }
        }
        AppLogger.logInfo("ImageProcessor", "determined rotation: " + rotation);
        // Both 0 and -1 return the input untouched; passing true to createBitmap filters the
        // rotated pixels.
        if (rotation > 0) {
            AppLogger.logInfo("ImageProcessor", "rotating by : " + rotation + " deg");
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap bmpRotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            return bmpRotated;
        } else{
            return bmp;
        }
    }

    /**
     * The bounds pass consumes the passed stream, so the URI is reopened for the pixel decode;
     * this method closes only the reopened stream, and the caller still closes its own.
     */
    public static Bitmap decodeDownsampled(Context c, InputStream is, Uri uri){
        // decode bitmap dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, options);
        int bmpWidth = options.outWidth;
        int bmpHeight = options.outHeight;
        AppLogger.logInfo("ImageProcessor", "original bitmap dimensions: " + bmpWidth + ", " + bmpHeight);

        // downsample by the longest side divided by 1000
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        int maxDim = 1000;
        int longestDim = bmpHeight > bmpWidth ? bmpHeight : bmpWidth;
        // The integer division truncates before Math.round runs, e.g. a 3000x2000 image gives 3
        // and a 1999-pixel side gives 1; any side under 1000 gives 0, which the decoder treats as
        // 1.
        int sampleFactor = Math.round(longestDim / maxDim);
        AppLogger.logInfo("ImageProcessor", "downsampling bitmap by factor of: " + sampleFactor);
        decodeOptions.inSampleSize = sampleFactor;

        Bitmap originalBitmap = null;
        try {
            is = c.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        try{
            originalBitmap = BitmapFactory.decodeStream(is, null, decodeOptions);
        }catch (Exception e){
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return originalBitmap;
    }

    /**
     * Keeps the centred square whose side is the shorter dimension, e.g. 400x300 gives xoffset 50
     * and a 300x300 result; a square input takes the else branch with zero offset.
     */
    private static Bitmap cropToSquare(Bitmap img){
        int width=img.getWidth();
        int height=img.getHeight();
        int xoffset=0;
        int yoffset=0;
        if(height>width){
            yoffset=(height-width)/2;
            height=width;
        }
        else{
            xoffset=(width-height)/2;
            width=height;
        }
        return Bitmap.createBitmap(img, xoffset, yoffset, width, height);
    }

    public static Point getImageDimensions(File imageFile){
        Point dimens = new Point();
        // decode the image to determine dimensions (via options obj)
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        int width =  options.outWidth;
        int height = options.outHeight;
        // save dimensions
        dimens.x = width;
        dimens.y = height;

        // swap dimensions if the exif orientation is rotated by 90 or 270 degrees
        try {
            ExifInterface fileExif = null;
            fileExif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = fileExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // For 90 or 270 degrees the stored size is swapped to the displayed size, e.g. a
            // 4000x3000 file tagged ROTATE_90 reports 3000x4000; if EXIF cannot be read, the
            // stored size is returned.
            switch (orientation){
                case ExifInterface.ORIENTATION_ROTATE_90:
                    dimens.x = height;
                    dimens.y = width;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    dimens.x = height;
                    dimens.y = width;
                    break;
                default:
                    break;
            }
            AppLogger.logInfo("ImageProcessor", "image rotation: " + orientation + ", dimens: "
                    + width +"," + height +".  post-rotated dimens: " + dimens);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return dimens;
    }

    /**
     * Saves the bitmap to the file specified by {@code file}.  If {@code file} exists, it will be deleted.
     */
    public static File saveBitmap(File file, Bitmap bmp, int compression, Bitmap.CompressFormat format){
        // Recycles by default, so the caller must not use the bitmap after this call returns.
        return saveBitmap(file, bmp, compression, format, true);
    }

    /**
     * The file object is returned whether or not the write succeeded, so a failure cannot be seen
     * in the result, and by then any old file may already be deleted.
     */
    public static File saveBitmap(File file, Bitmap bmp, int compression, Bitmap.CompressFormat format, boolean recycle){
        AppLogger.logInfo("ImageProcessor", "saving bitmap to file, compression cellType: " + format.name() );
        AppLogger.logInfo("ImageProcessor", "saving bitmap to file: " + file.getAbsolutePath() );
        try {
            if(file.exists()){
                file.delete();
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bmp.compress(format, compression, stream);
            byte[] compressedBmp = stream.toByteArray();
            AppLogger.logInfo("ImageProcessor", "image size after final compression (" + compression + "%): " + compressedBmp.length);
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(compressedBmp);
                fos.flush();
            } finally {
                fos.close();
            }
            stream.close();
            // Recycling runs only after a successful write; an IOException skips it and leaves the
            // bitmap usable.
            if (recycle) {
                bmp.recycle();
            }
        } catch (IOException e) {
            e.printStackTrace();
            AppLogger.logError("ImageProcessor", "error saving bitmap: " + e.getLocalizedMessage());
        }
        return file;
    }

    /**
     * Cropping before scaling keeps the 300x300 result undistorted, and because it is square,
     * rotation keeps its size. The method returns without writing anything when the image cannot
     * be loaded.
     */
    public static void saveThumbnail(Context c, Uri uri, File file) {
        Bitmap bitmap = loadBitmap(c, uri);
        if (bitmap == null)
            return;
        bitmap = cropToSquare(bitmap);

        // downsize to 300x300
        bitmap = Bitmap.createScaledBitmap(bitmap, 300, 300, true);
        bitmap = rotateByExif(c, uri, bitmap);

        // determine quality of jpeg compression
        int bmpByteCount = bitmap.getByteCount();
        AppLogger.logInfo("ImageProcessor", "uncompressed byte count: " + bmpByteCount);
        int compression;
        // At 4 bytes per pixel a 300x300 thumbnail is 360000 bytes, under this threshold, so
        // quality 100 applies.
        if (bmpByteCount > 500000) {
            compression = 90;
        } else {
            compression = 100;
        }

        AppLogger.logInfo("ImageProcessor", "saved bitmap dimensions: " + bitmap.getWidth() + ", " + bitmap.getHeight());

        saveBitmap(file, bitmap, compression, Bitmap.CompressFormat.JPEG);
    }

    /**
     * Every successful call writes to the same file, named rotated, in the app's files directory,
     * so it overwrites the previous result; the method returns null when loading fails.
     */
    public static Uri rotateToUpright(Context c, Uri uri){
        Bitmap bmp = loadBitmap(c, uri);
        Uri ret = null;
        if(bmp != null){
            bmp = rotateByExif(c, uri, bmp);
            File bmpFile = new File(c.getFilesDir(), "rotated");
            saveBitmap(bmpFile, bmp, 100, Bitmap.CompressFormat.JPEG, true);
            ret = Uri.fromFile(bmpFile);
        }
        return ret;
    }

}

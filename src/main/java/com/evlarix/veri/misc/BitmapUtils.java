/*
 * Loads images from content URIs as downsampled bitmaps, corrects their EXIF rotation, crops and
 * scales them, and writes them out as compressed files. loadBitmap opens the URI and hands the
 * stream to decodeDownsampled, which reads the bounds, closes the stream and reopens the URI for
 * the real decode; rotateByExif then opens the URI again to read EXIF. saveThumbnail and
 * rotateToFile chain these steps and finish in saveBitmap, which by default recycles the bitmap it
 * writes, so callers must not draw it afterwards. Most I/O failures are caught and logged, and
 * loading failures surface as null bitmaps or URIs.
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

import com.evlarix.veri.VeriLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {


  /**
   * Maps the EXIF orientation tag to clockwise degrees; a missing tag counts as normal and gives
   * 0, while flipped, transposed or undefined orientations give -1, which rotateByExif treats as
   * unknown.
   */
  private static int getExifRotation(ExifInterface exif) {
    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    switch (orientation) {
      case ExifInterface.ORIENTATION_ROTATE_90: {
        return 90;
      }
      case ExifInterface.ORIENTATION_ROTATE_180: {
        return 180;
      }
      case ExifInterface.ORIENTATION_ROTATE_270: {
        return 270;
      }
      case ExifInterface.ORIENTATION_NORMAL: {
        return 0;
      }
    }
    return -1;
  }

  /**
   * A close failure is printed and swallowed, so callers can use this in finally blocks without a
   * new exception escaping.
   */
  private static void closeQuietly(InputStream stream) {
    if (stream == null) {
      return;
    }
    try {
      stream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }


  /**
   * Returns null when the URI can't be opened; otherwise the stream is handed to
   * decodeDownsampled, which closes it and reopens the URI itself.
   */
  public static Bitmap loadBitmap(Context context, Uri uri) {
    InputStream inputStream = null;
    try {
      inputStream = context.getContentResolver().openInputStream(uri);
    } catch (FileNotFoundException e) {
      VeriLog.logInfo("ImageProcessor", "Unable to open inputStream for uri: " + uri);
      VeriLog.logInfo("ImageProcessor", e.getMessage());
    }

    if (inputStream != null) {
      return decodeDownsampled(context, inputStream, uri);
    } else {
      VeriLog.logInfo("ImageProcessor", "Unable to load bitmap from uri: " + uri + ". InputStream=null");
      return null;
    }
  }

  /**
   * EXIF is read from the content stream first, because the stream constructor of ExifInterface
   * needs API 24, and from the URI's path when that gave -1 or wasn't tried. Rotation 0 or -1
   * returns the same bitmap; 90, 180 or 270 returns a new rotated copy and leaves the input
   * unrecycled.
   */
  public static Bitmap rotateByExif(Context context, Uri uri, Bitmap bitmap) {

    int rotation = -1;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      InputStream tempInput = null;
      try {
        tempInput = context.getContentResolver().openInputStream(uri);
        ExifInterface exifInterface = new ExifInterface(tempInput);
        rotation = getExifRotation(exifInterface);
        VeriLog.logInfo("ImageProcessor", "orientation from input stream exif: " + rotation);
      } catch (FileNotFoundException e) {
        e.printStackTrace();
        VeriLog.logError("ImageProcessor", "file not found: " + e);
      } catch (IOException e) {
        e.printStackTrace();
        VeriLog.logError("ImageProcessor", "io exception: " + e);
      } finally {
        closeQuietly(tempInput);
      }
    }


    if (rotation == -1) {
      try {
        // For file URIs getPath gives the file location; when reading fails, rotation stays -1 and
        // no rotation is applied.
        ExifInterface exifInterface = new ExifInterface(uri.getPath());
        rotation = getExifRotation(exifInterface);
        VeriLog.logInfo("ImageProcessor", "orientation from uri path exif: " + rotation);
      } catch (IOException e) {
        VeriLog.logError("ImageProcessor", "exception getting exif: " + e.getLocalizedMessage());
      }
    }

    VeriLog.logInfo("ImageProcessor", "determined rotation: " + rotation);
    if (rotation > 0) {
      VeriLog.logInfo("ImageProcessor", "rotating by : " + rotation + " deg");
      Matrix matrix = new Matrix();
      matrix.postRotate(rotation);
      // The true flag filters the rotated pixels; for 90 and 270 the result's width and height are
      // swapped.
      bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    return bitmap;
  }

  /**
   * Two passes are needed because the bounds-only decode consumes the stream: the first reads only
   * the size, the stream is closed, and the URI is reopened for the pixel decode. The stream
   * passed in is closed here in every case.
   */
  public static Bitmap decodeDownsampled(Context context, InputStream inputStream, Uri uri) {

    BitmapFactory.Options options = new BitmapFactory.Options();
    Bitmap bitmap = null;
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeStream(inputStream, null, options);
    int originalWidth = options.outWidth;
    int originalHeight = options.outHeight;
    VeriLog.logInfo("ImageProcessor", "original bitmap dimensions: " + originalWidth + ", " + originalHeight);
    BitmapFactory.Options optionsNew = new BitmapFactory.Options();
    // sample factor is the largest dimension in whole thousands of pixels
    int maxDimen = originalHeight > originalWidth ? originalHeight : originalWidth;
    // Integer division: a 4000x3000 image gives 4 and decodes at 1000x750, while anything under
    // 1000 pixels gives 0, which BitmapFactory treats as 1 (no downsampling). Values that are not
    // powers of two are rounded down to one by the decoder.
    int downsampleFactor = maxDimen / 1000;
    VeriLog.logInfo("ImageProcessor", "downsampling bitmap by factor of: " + downsampleFactor);
    optionsNew.inSampleSize = downsampleFactor;
    closeQuietly(inputStream);
    try {
      // If reopening fails, the decode below gets a null stream and the method returns null.
      inputStream = context.getContentResolver().openInputStream(uri);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }
    try {
      bitmap = BitmapFactory.decodeStream(inputStream, null, optionsNew);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      closeQuietly(inputStream);
    }

    return bitmap;
  }

  /**
   * Center-crops to a square whose side is the shorter edge: for 1200x800, cropW is 200, cropH is
   * clamped from -200 to 0, and an 800x800 region starting at x 200 is kept.
   */
  private static Bitmap cropToSquare(Bitmap bitmap) {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int newWidth = (height > width) ? width : height;
    int newHeight = (height > width) ? height - (height - width) : height;
    int cropW = (width - height) / 2;
    cropW = (cropW < 0) ? 0 : cropW;
    int cropH = (height - width) / 2;
    cropH = (cropH < 0) ? 0 : cropH;
    Bitmap cropImg = Bitmap.createBitmap(bitmap, cropW, cropH, newWidth, newHeight);
    return cropImg;
  }

  /**
   * Reads only the header for the size, then swaps width and height when EXIF says 90 or 270
   * degrees, so the point describes the upright image: 4000x3000 tagged ROTATE_90 gives (3000,
   * 4000). If EXIF can't be read, the raw size is returned; a file that can't be decoded leaves
   * both values at -1.
   */
  public static Point getImageDimensions(File file) {
    Point point = new Point();
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    int imageWidth = options.outWidth;
    int imageHeight = options.outHeight;
    point.x = imageWidth;
    point.y = imageHeight;
    try {
      ExifInterface exif = new ExifInterface(file.getAbsolutePath());
      int imageRotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      switch (imageRotation) {
        // With no break, ROTATE_90 falls through to the ROTATE_270 branch, which makes the same
        // swap.
        case ExifInterface.ORIENTATION_ROTATE_90:
          point.x = imageHeight;
          point.y = imageWidth;
        case ExifInterface.ORIENTATION_ROTATE_270:
          point.x = imageHeight;
          point.y = imageWidth;

      }
      VeriLog.logInfo("ImageProcessor", "image rotation: " + imageRotation + ", dimens: " + imageWidth + "," + imageHeight + ".  post-rotated dimens: " + point);
    } catch (IOException e) {
      e.printStackTrace();
    }

    return point;
  }

  public static File saveBitmap(File file, Bitmap bitmap, int quality, Bitmap.CompressFormat format) {
    return saveBitmap(file, bitmap, quality, format, true);
  }

  /**
   * Any existing file is deleted first, the bitmap is compressed fully in memory, and the bytes
   * are then written in one call. An IOException is logged and the same file object is still
   * returned.
   */
  public static File saveBitmap(File file, Bitmap bitmap, int quality, Bitmap.CompressFormat format, boolean recycleBitmap) {
    VeriLog.logInfo("ImageProcessor", "saving bitmap to file, compression cellType: " + format.name());
    VeriLog.logInfo("ImageProcessor", "saving bitmap to file: " + file.getAbsolutePath());
    try {
      if (file.exists()) {
        file.delete();
      }
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      bitmap.compress(format, quality, byteArrayOutputStream);
      byte[] bitmapBytes = byteArrayOutputStream.toByteArray();
      VeriLog.logInfo("ImageProcessor", "image size after final compression (" + quality + "%): "
          + bitmapBytes.length);
      FileOutputStream fos = new FileOutputStream(file);
      try {
        fos.write(bitmapBytes);
        fos.flush();
      } finally {
        fos.close();
      }
      byteArrayOutputStream.close();
      if (recycleBitmap) {
        // Recycling happens only after a successful write; after an exception the bitmap is left
        // alive.
        bitmap.recycle();
      }
    } catch (IOException e) {
      e.printStackTrace();
      VeriLog.logError("ImageProcessor", "error saving bitmap: " + e.getLocalizedMessage());
    }
    return file;
  }

  /**
   * Crops and scales before rotating, so the rotation works on a 300x300 square. With the default
   * 4-byte pixels that is 360000 bytes, below the 500000 threshold, so quality 100 is used; a
   * larger byte count would drop it to 90. Returns without writing anything when the image can't
   * be loaded.
   */
  public static void saveThumbnail(Context context, Uri uri, File outputFile) {
    int thumbSize = 300;
    Bitmap thumbBitmap = loadBitmap(context, uri);
    if (thumbBitmap == null) {
      return;
    }
    thumbBitmap = cropToSquare(thumbBitmap);
    thumbBitmap = Bitmap.createScaledBitmap(thumbBitmap, thumbSize, thumbSize, true);
    thumbBitmap = rotateByExif(context, uri, thumbBitmap);

    int imageSize = thumbBitmap.getByteCount();
    VeriLog.logInfo("ImageProcessor", "uncompressed byte count: " + imageSize);
    int compression = imageSize > 500000 ? 90 : 100;
    VeriLog.logInfo("ImageProcessor", "saved bitmap dimensions: " + thumbBitmap.getWidth() + ", " + thumbBitmap.getHeight());
    BitmapUtils.saveBitmap(outputFile, thumbBitmap, compression, Bitmap.CompressFormat.JPEG);

  }

  /**
   * Writes the upright image to a fixed file named rotated in the app's files directory, so each
   * call replaces the previous result; returns a file URI to it, or null if loading failed.
   */
  public static Uri rotateToFile(Context context, Uri tempUri) {
    Bitmap bitmap = loadBitmap(context, tempUri);
    Bitmap rotatedBitmap = bitmap == null ? null : rotateByExif(context, tempUri, bitmap);
    Uri savedTemp = null;
    if (rotatedBitmap != null) {
      File rotatedFile = new File(context.getFilesDir(), "rotated");
      savedTemp = Uri.fromFile(BitmapUtils.saveBitmap(rotatedFile, rotatedBitmap, 100, Bitmap.CompressFormat.JPEG, true));
    }
    return savedTemp;
  }
}

/*
 * Callback that receives the output file, its video size and the source descriptor after a
 * successful transcode.
 */
package com.evlarix.veri.transcode;

import android.graphics.Point;
import android.os.ParcelFileDescriptor;

import java.io.File;

public abstract class TranscodeResultListener {

    public abstract void onSuccess(File destinationFile, Point size, ParcelFileDescriptor descriptor);
}

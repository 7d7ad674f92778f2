/*
 * Success callback that receives the output file, the output video size (which may be null) and
 * the source descriptor.
 */
package com.evlarix.veri.media.transcoder;

import android.graphics.Point;
import android.os.ParcelFileDescriptor;

import java.io.File;

public abstract class TranscodeResultCallback {

	/**
	 * Called when media has been transcoded.
	 */
	public abstract void onSuccess(File outFile, Point resolution, ParcelFileDescriptor descriptor);
}

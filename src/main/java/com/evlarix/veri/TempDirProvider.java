package com.evlarix.veri;

import java.io.File;

/**
 * Gives access to the current log file and the previous one, to the app's cache directory and to
 * the event image file in it.
 */
public interface TempDirProvider {
    File getLogFile();
    File getPrevLogFile();
    File getCacheDir();
    File getEventImageFile();
}

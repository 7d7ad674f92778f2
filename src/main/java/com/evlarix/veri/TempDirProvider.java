package com.evlarix.veri;

import java.io.File;

/**
 * Gives access to the current log file and the previous one, and to the app's cache and temp
 * locations.
 */
public interface TempDirProvider {
    File getLogFile();
    File getPrevLogFile();
    File getCacheDir();
    File getTempDir();
}

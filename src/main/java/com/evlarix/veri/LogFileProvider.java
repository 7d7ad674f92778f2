package com.evlarix.veri;

import java.io.File;

/**
 * Gives access to the current log file and the previous one.
 */
public interface LogFileProvider {
    File getLogFile();
    File getPrevLogFile();
}

/*
 * Appends timestamped lines to a text file in the app's private log directory and keeps at most
 * one older file beside it. init must run first: until logDir is set, writeLine and rotateLog do
 * nothing, while getLogPath and getPrevLogPath dereference logDir. The opened File is cached in
 * logFile, and rotateLog drops it so the next write starts a new file at the log path.
 */
package com.evlarix.veri;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class FileLogger {
    private static File logDir;
    static File logFile;

    public static void rotateLog() {
        if (logDir != null) {
            File prev = new File(getLogPath());
            if (prev.exists()) {
                final long size = prev.length();
                // Rotates only above 3,000,000 bytes: a 3,200,000-byte log is renamed to the
                // previous-log path, but a file of exactly 3,000,000 bytes is left in place.
                if (size > 3_000_000) {
                    Log.i("FileLogger", "log too large, saving as previous, size: " + size);
                    logFile = null;
                    prev.renameTo(new File(getPrevLogPath()));
                }
            }
        }
    }

    public static void init(Context context) {
        logDir = new File(context.getFilesDir(), "log");
        logDir.mkdirs();
    }

    public static void writeLine(String msg) {
        if (logDir != null) {
            // Each call opens the file in append mode and closes it again, so no writer stays open
            // between calls; write errors are printed and dropped.
            msg = new Date().toString() + ": " + msg;
            File file = getOrCreateLogFile();
            try {
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, true))) {
                    writer.append(msg);
                    writer.newLine();
                    writer.flush();
                }
            } catch (IOException e) { e.printStackTrace(); }
        }
    }

    public static String getLogPath() {
        return logDir.getAbsolutePath() + "/the_guest_log.txt";
    }

    public static String getPrevLogPath() {
        return logDir.getAbsolutePath() + "/the_guest_log_prev.txt";
    }

    private static File getOrCreateLogFile() {
        if (logFile != null) return logFile;
        logFile = new File(getLogPath());
        if (!logFile.exists()) {
            try {
                // A failed create is only printed; the FileWriter in writeLine then tries to open
                // the path on its own.
                logFile.createNewFile();
            } catch (IOException e) { e.printStackTrace(); }
        }
        return logFile;
    }
}

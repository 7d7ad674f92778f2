package com.evlarix.veri;

/**
 * The logging facade the screens call: android Log plus the log file, as LogUtil does.
 */
public class VeriLog extends LogUtil {

    public static void info(String tag, String msg) {
        logInfo(tag, msg);
    }

    public static void warn(String tag, String msg) {
        logError(tag, msg);
    }
}

package com.evlarix.veri;

/**
 * The logging facade the screens call: android Log plus the log file, as LogUtil does.
 */
public class VeriLog extends LogUtil {
}

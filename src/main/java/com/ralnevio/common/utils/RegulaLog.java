/*
 * Static logging helper that prefixes each message with the calling class and method. It writes
 * the message to Android's log when isEnableLog is set. It also forwards the message to an
 * optional java.util.logging Logger, debug calls at INFO and error calls at SEVERE. Forwarding
 * does not depend on isEnableLog, only on setLogger having supplied a non-null logger.
 */
package com.ralnevio.common.utils;

import android.util.Log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RegulaLog {
    public static boolean isEnableLog = false;
    /**
     * Stays null until setLogger is called, and while it is null the logger method forwards
     * nothing.
     */
    private static Logger logger = null;

    public static void setLogger(Logger mLogger) {
        logger = mLogger;
    }

    private static void dLogger(String tag, String message) {
        logger(Level.INFO, tag, message, null);
    }

    private static void dLogger(String tag, String message, Exception e) {
        logger(Level.INFO, tag, message, e);
    }

    private static void eLogger(String tag, String message) {
        logger(Level.SEVERE, tag, message, null);
    }

    private static void eLogger(String tag, String message, Exception e) {
        logger(Level.SEVERE, tag, message, e);
    }

    private static void logger(Level level, String tag, String message, Exception e) {
        if (logger != null) {
            String mess = tag + ": " + message;
            if (e != null)
                logger.log(level, mess, e);
            else
                logger.log(level, mess);
        }
    }

    public static void d(String message, Exception e) {
        if (isEnableLog) {
            Log.d(getTag(), getMessage(message), e);
        }
        dLogger(getTag(), getMessage(message), e);
    }

    public static void d(String message) {
        if (isEnableLog) {
            Log.d(getTag(), getMessage(message));
        }
        dLogger(getTag(), getMessage(message));
    }

    public static void d(Exception e) {
        if (isEnableLog) {
            Log.d(getTag(), getMessage(""), e);
        }
        dLogger(getTag(), getMessage(""), e);
    }

    public static void e(String message, Exception e) {
        if (isEnableLog) {
            Log.d(getTag(), getMessage(message), e);
        }
        eLogger(getTag(), getMessage(message), e);
    }

    public static void e(Exception e) {
        if (isEnableLog) {
            Log.d(getTag(), getMessage(""), e);
        }
        eLogger(getTag(), getMessage(""), e);
    }

    public static void e(String message) {
        Log.d(getTag(), getMessage(message));
        eLogger(getTag(), getMessage(message));
    }

    private static String getTag() {
        // Index 2 skips getTag itself and the d or e method that called it, so the tag names the
        // class that called d or e. For example, a call from Encoder.addFrame gives
        // "[com.ralnevio.common.video.Encoder]". This depends on getTag being called directly from
        // a public d or e method.
        return "[" + new Exception().getStackTrace()[2].getClassName() + "]";
    }

    private static String getMessage(String message) {
        // Uses the same stack depth as getTag, so a message "start" logged from startEncode
        // becomes "{startEncode} start".
        return "{" + new Exception().getStackTrace()[2].getMethodName() + "} " + message;
    }
}

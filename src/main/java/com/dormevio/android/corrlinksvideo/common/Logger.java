package com.dormevio.android.corrlinksvideo.common;

import android.util.Log;

public class Logger {

    public static void verbose(String logTag, String messageFormat, Object... messageParams) {
        String loggingMessage = formatMessage(messageFormat, messageParams);

        Log.v(logTag, loggingMessage);
    }

    public static void verbose(String logTag, String messageFormat, Throwable ex, Object... messageParams) {
        String loggingMessage = formatMessage(messageFormat, messageParams);

        Log.v(logTag, loggingMessage, ex);
    }

    public static void debug(String logTag, String messageFormat, Object... messageParams) {
        String loggingMessage = formatMessage(messageFormat, messageParams);

        Log.d(logTag, loggingMessage);
    }

    public static void debug(String logTag, String messageFormat, Throwable ex, Object... messageParams) {
        String loggingMessage = formatMessage(messageFormat, messageParams);

        Log.d(logTag, loggingMessage, ex);
    }

    public static void info(String logTag, String messageFormat, Object... messageParams) {
        String loggingMessage = formatMessage(messageFormat, messageParams);

        Log.i(logTag, loggingMessage);
    }

    public static void info(String logTag, String messageFormat, Throwable ex, Object... messageParams) {
        String loggingMessage = formatMessage(messageFormat, messageParams);

        Log.i(logTag, loggingMessage, ex);
    }

    public static void warn(String logTag, String messageFormat, Object... messageParams) {
        String loggingMessage = formatMessage(messageFormat, messageParams);

        Log.w(logTag, loggingMessage);
    }

    public static void warn(String logTag, String messageFormat, Throwable ex, Object... messageParams) {
        String loggingMessage = formatMessage(messageFormat, messageParams);

        Log.w(logTag, loggingMessage, ex);
    }

    public static void error(String logTag, String messageFormat, Object... messageParams) {
        String loggingMessage = formatMessage(messageFormat, messageParams);

        Log.e(logTag, loggingMessage);
    }

    public static void error(String logTag, String messageFormat, Throwable ex, Object... messageParams) {
        String loggingMessage = formatMessage(messageFormat, messageParams);

        Log.e(logTag, loggingMessage, ex);
    }

    private static String formatMessage(String messageFormat, Object... messageParams) {
        String loggingMessage = messageFormat;

        if (messageParams != null && messageParams.length > 0)
            loggingMessage = String.format(loggingMessage, messageParams);

        return loggingMessage;
    }
}

package com.dormevio.android.rtp;

/**
 * Where the session writes its log. The first argument names the source, for example
 * "RtcpSender".
 */
public interface Logger {
    void log(String source, String message);

    void logWarning(String source, String message);

    void logError(String source, String message);
}

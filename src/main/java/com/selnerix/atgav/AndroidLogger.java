package com.selnerix.atgav;

import android.util.Log;

import com.dormevio.android.rtp.Logger;

/**
 * Writes the RTP session log to logcat, using the source as the tag.
 */
public class AndroidLogger implements Logger {
    @Override
    public void log(String source, String message) {
        Log.i(source, message);
    }

    @Override
    public void logWarning(String source, String message) {
        Log.w(source, message);
    }

    @Override
    public void logError(String source, String message) {
        Log.e(source, message);
    }
}

package com.dormevio.android.rtp;

/**
 * The listener that owns the receive buffers. Streams hand buffers back through its callback.
 */
public interface IRtpListener {
    ReturnBufferHandler getReturnBufferCallback();
}

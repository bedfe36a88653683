package com.dormevio.android.rtp;

/**
 * Releases sockets, threads and buffers held by the object.
 */
public interface IDisposable {
    void dispose() throws Exception;
}

/*
 * Unchecked exception that UdpListener and UdpSender throw when they are used after dispose.
 */
package com.dormevio.android.rtp.networking;

public class ObjectDisposedException extends RuntimeException {
    public ObjectDisposedException(String objectType) {
        super(objectType);
    }
}

/*
 * Pairs a shared socket with the local interface chosen for it, plus a flag that is set once the
 * socket has been bound.
 */
package com.dormevio.android.rtp.networking;

import java.net.InetAddress;

public class SockInterfacePair {
    public DatagramSocket sock;
    public InetAddress extInterface;
    public boolean initialized;
}

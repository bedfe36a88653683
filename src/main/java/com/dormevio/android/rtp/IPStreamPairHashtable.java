package com.dormevio.android.rtp;

import com.google.common.primitives.UnsignedInteger;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

/**
 * Maps an SSRC to the IP that first used it and to its stream, which stays null until the
 * stream is created. get returns null for an unknown SSRC.
 */
public class IPStreamPairHashtable {
    private final Hashtable<UnsignedInteger, IPStreamPair> map = new Hashtable<>();

    /**
     * Same as put; an existing key is overwritten.
     */
    public void add(UnsignedInteger key, IPStreamPair value) {
        map.put(key, value);
    }

    public IPStreamPair get(UnsignedInteger key) {
        return map.get(key);
    }

    /**
     * Null for an unknown SSRC as well as for an SSRC without a stream.
     */
    public RtpStream getStream(UnsignedInteger key) {
        IPStreamPair pair = map.get(key);
        return (pair == null) ? null : pair.getStream();
    }

    public boolean containsKey(UnsignedInteger key) {
        return map.containsKey(key);
    }

    public boolean contains(UnsignedInteger key) {
        return map.containsKey(key);
    }

    public void remove(UnsignedInteger key) {
        map.remove(key);
    }

    /**
     * Snapshots, so the table can change while they are walked.
     */
    public UnsignedInteger[] getKeys() {
        return map.keySet().toArray(new UnsignedInteger[0]);
    }

    public Collection<IPStreamPair> getValues() {
        return new ArrayList<>(map.values());
    }

    public static class IPStreamPair {
        private final InetAddress senderIP;
        private RtpStream stream;

        public IPStreamPair(InetAddress senderIP, RtpStream stream) {
            this.senderIP = senderIP;
            this.stream = stream;
        }

        public InetAddress getSenderIP() {
            return senderIP;
        }

        public RtpStream getStream() {
            return stream;
        }

        public void setStream(RtpStream stream) {
            this.stream = stream;
        }
    }
}

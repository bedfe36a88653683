/*
 * One encoded packet; buffer is allocated to the given size, cast to int.
 */
package com.selnerix.atgvpx;

public class VpxCodecCxPkt {
    int partitionId;
    public byte[] buffer;
    public long sz;
    public long pts;
    public int flags;
    long duration;

    public VpxCodecCxPkt(long size) {
        sz = size;
        buffer = new byte[(int) size];
    }
}

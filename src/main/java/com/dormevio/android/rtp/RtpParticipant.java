/*
 * Holds what is known about one remote RTP participant: its SDES description (inherited from
 * SdesData), its network address, a main SSRC, a list of further SSRCs and a stale counter that
 * callers set and read. Both constructors tag the description with the private extension "Src" =
 * "P".
 */
package com.dormevio.android.rtp;

import com.google.common.primitives.UnsignedInteger;

import java.net.InetAddress;
import java.util.ArrayList;

    public class RtpParticipant extends SdesData {
        private InetAddress ipAddress = null;
        private UnsignedInteger ssrc = UnsignedInteger.ZERO;
        /**
         * Extra SSRCs for the participant; duplicates are allowed because addSsrc appends without
         * checking.
         */
        private final ArrayList<UnsignedInteger> ssrcs = new ArrayList<UnsignedInteger>();
        private int stale = 0;

        public RtpParticipant(SdesData sdesData, InetAddress ipAddress) {
            super(sdesData);
            this.ipAddress = ipAddress;
            // "P" marks this description as a participant's, while RtpSender tags its own SDES
            // with "S" under the same key.
            this.setPrivateExtension("Src", "P");
        }

        public RtpParticipant(String cName, String name) {
            this(new SdesData(cName, name), null);
        }

        public UnsignedInteger getSsrc() {
            return this.ssrc;
        }

        public void setSsrc(UnsignedInteger value) {
            this.ssrc = value;
        }

        public InetAddress getIpAddress() {
            return this.ipAddress;
        }

        public void setIpAddress(InetAddress value) {
            this.ipAddress = value;
        }

        public ArrayList<UnsignedInteger> getSsrcs() {
            // Returns a shallow copy, so callers can change the returned list without changing the
            // participant's own list.
            return (ArrayList<UnsignedInteger>) this.ssrcs.clone();
        }

        public void removeSsrc(UnsignedInteger value) {
            // Removes only the first equal entry; a value that is not present leaves the list
            // unchanged.
            this.ssrcs.remove(value);
        }

        public void addSsrc(UnsignedInteger value) {
            this.ssrcs.add(value);
        }

        public void setStale(int value) {
            this.stale = value;
        }

        public int getStale() {
            return this.stale;
        }
    }

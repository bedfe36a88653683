/*
 * Maps SSRC values to participants, each wrapped in a HashTableEntry; add and set are identical
 * and both replace any existing entry.
 */
package com.dormevio.android.rtp;

import com.google.common.primitives.UnsignedInteger;

import java.util.Hashtable;

public class SSRCToParticipantHashtable {
    private final Hashtable<UnsignedInteger,HashTableEntry<RtpParticipant>> map = new Hashtable<UnsignedInteger,HashTableEntry<RtpParticipant>>();

    public void add(UnsignedInteger key,RtpParticipant value){
        map.put(key, new HashTableEntry<RtpParticipant>(value));
    }

    public void set(UnsignedInteger key,RtpParticipant value){
        map.put(key, new HashTableEntry<RtpParticipant>(value));
    }

    public RtpParticipant get(UnsignedInteger key){
        // A key with no entry makes map.get return null, so this throws NullPointerException
        // rather than returning null.
        return map.get(key).entry;
    }

    public void remove(UnsignedInteger key){
        map.remove(key);
    }
}

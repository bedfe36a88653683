/*
 * Maps SSRC values to senders held in HashTableEntry wrappers inside a java.util.Hashtable.
 * containsKey and contains run the same test, and add and set both overwrite. clone copies the
 * table shallowly, so the copy shares its keys, entries and senders with the original.
 */
package com.dormevio.android.rtp;

import com.google.common.primitives.UnsignedInteger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

/**
 * Defines a strongly typed hash table for SSRC to RtpSender storage and retrieval.
 */
public class SSRCToSenderHashtable {
    private Hashtable<UnsignedInteger,HashTableEntry<RtpSender>> map = new Hashtable<UnsignedInteger,HashTableEntry<RtpSender>>();

    public SSRCToSenderHashtable() {
        this(new Hashtable<UnsignedInteger,HashTableEntry<RtpSender>>());
    }

    /**
     * Keeps the given table itself rather than a copy, so the caller and this object see each
     * other's changes.
     */
    public SSRCToSenderHashtable(Hashtable<UnsignedInteger,HashTableEntry<RtpSender>> map){
        this.map=map;
    }

    public boolean containsKey(UnsignedInteger key) {
        return map.containsKey(key);
    }

    public void set(UnsignedInteger key,RtpSender value){
        map.put(key, new HashTableEntry<RtpSender>(value));
    }

    public RtpSender get(UnsignedInteger key){
        // A missing key throws NullPointerException, because the map returns null before .entry is
        // read.
        return map.get(key).entry;
    }

    public SSRCToSenderHashtable clone(){
        return new SSRCToSenderHashtable((Hashtable<UnsignedInteger, HashTableEntry<RtpSender>>) map.clone());
    }

    /**
     * Builds a new array in the Hashtable's iteration order, which is not defined.
     */
    public RtpSender[] getValues(){
        Collection<HashTableEntry<RtpSender>> values = map.values();
        ArrayList<RtpSender> result = new ArrayList<RtpSender>();
        for (HashTableEntry<RtpSender> sender: values) {
            result.add(sender.entry);
        }
        return result.toArray(new RtpSender[values.size()]);
    }

    public void add(UnsignedInteger key,RtpSender value){
        map.put(key, new HashTableEntry<RtpSender>(value));
    }

    public boolean contains(UnsignedInteger key) {
        return map.containsKey(key);
    }

    public void remove(UnsignedInteger key){
        map.remove(key);
    }
}

package com.dormevio.android.rtp;

/**
 * Wraps a value so that null can be stored in a Hashtable.
 */
public class HashTableEntry<T> {
    public final T entry;

    public HashTableEntry(T entry) {
        this.entry = entry;
    }
}

/*
 * Maps byte-array keys to byte-array values by content rather than by array identity. Each array
 * is wrapped in ByteHolder, whose equals compares the bytes, so two distinct arrays with the same
 * contents reach the same entry. iterator and getKeys unwrap the holders back to the raw arrays.
 */
package com.dormevio.android.rtp;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class SdesPrivateExtensionHashtable implements  Iterable<Map.Entry<byte[], byte[]>>
{
    private final Hashtable<ByteHolder, ByteHolder> table
            = new Hashtable<>();

    public boolean contains(final byte[] key)
    {
        return containsKey(key);
    }

    public boolean containsKey(final byte[] key)
    {
        final ByteHolder checkKey = new ByteHolder(key);
        return table.containsKey(checkKey);
    }

    public byte[] get(final byte[] key)
    {

        final ByteHolder checkKey = new ByteHolder(key);
        // A missing key makes table.get return null, and reading .bytes on null throws, so callers
        // check containsKey first.
        return table.get(checkKey).bytes;
    }

    public void put(final byte[] key, final byte[] item)
    {
        table.put(new ByteHolder(key), new ByteHolder(item));
    }

    public Iterator<Map.Entry<byte[], byte[]>> iterator()
    {
        // Entries are copied into a fresh list as read-only views, so later puts do not show up in
        // an iterator already handed out.
        Collection<Map.Entry<byte[], byte[]>> entries = new ArrayList<>();
        for(final Map.Entry<ByteHolder, ByteHolder> item : table.entrySet())
        {
            entries.add(new Map.Entry<byte[], byte[]>() {
                @Override
                public byte[] getKey() {
                    return item.getKey().bytes;
                }

                @Override
                public byte[] getValue() {
                    return item.getValue().bytes;
                }

                @Override
                public byte[] setValue(byte[] value)
                {
                    throw new RuntimeException("Not supported");
                }

                @Override
                public boolean equals(Object o) {
                    return false;
                }

                @Override
                public int hashCode() {
                    return 0;
                }
            });
        }

        //noinspection NullableProblems
        return entries.iterator();
    }

    public Iterable<byte[]> getKeys()
    {
        // Collections2.transform returns a live view that unwraps each holder as it is read; it is
        // not a snapshot of the keys.
        return Collections2.transform(table.keySet(), new Function<ByteHolder, byte[]>() {
            @Override
            public byte[] apply(ByteHolder input) {
                return input.bytes;
            }
        });
    }

    /**
     * Wraps an array so it can act as a hash key by content; the array is stored as given, so
     * changing it after insertion changes the key.
     */
    private static class ByteHolder
    {
        public final byte[] bytes;

        public ByteHolder(byte[] data)
        {
            this.bytes = data;
        }

        @Override
        public int hashCode()
        {
            // Hashes by length only, which agrees with equals because equal arrays have equal
            // lengths; all arrays of one length share a bucket.
            return bytes.length;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;

            ByteHolder that = (ByteHolder) obj;

            return Arrays.equals(bytes, that.bytes);
        }
    }
}

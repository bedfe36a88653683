/*
 * Holds the RTCP SDES items for one source and converts them to and from their wire form. Each
 * item is a type byte and a length byte followed by its bytes, PRIV items carry an extra
 * prefix-length byte, and one END byte closes the list. Standard items live in data, indexed by
 * type value as UTF-8 bytes with null for absent items, and private extensions live in privs keyed
 * by prefix bytes. The setters enforce the one-byte length limits, getSize predicts what
 * writeDataToBuffer appends, and updateData merges another instance and reports whether anything
 * changed.
 */
package com.dormevio.android.rtp;

import com.google.common.base.Charsets;
import com.google.common.primitives.UnsignedBytes;

import java.util.HashMap;
import java.util.Map;

public class SdesData implements IRtcpData
{
    /**
     * The PRIV length octet also counts the prefix-length byte, so prefix plus data may be at most
     * 254 bytes to keep that octet within 255.
     */
    private static final int MAX_PRIV_PROPERTY_LENGTH = 0xFF - 1;
    private static final int MAX_PROPERTY_LENGTH = 0xFF;
    /**
     * Type bytes are mapped to enum constants by declaration position, so SDESType's order must
     * match the wire type codes.
     */
    private static final SDESType[] valuesToType = SDESType.values();

    /**
     * Indexed by type value, with room up to NOTE, the highest standard item stored here.
     */
    private final byte[][] data = new byte[SDESType.NOTE.value() + 1][];
    private SdesPrivateExtensionHashtable privs = new SdesPrivateExtensionHashtable();

    public SdesData(BufferChunk packet)
    {
        readDataFromBuffer(packet);
    }

    public SdesData(SdesData clone)
    {
        // Copies each item slot from index 1 up, allocating new arrays for non-null items. Private
        // extensions are re-added using the source's own key and value arrays.
        for (int i = 1; i < clone.data.length; i++) {
            byte[] bytes = null;
            if(clone.data[i]!=null){
                bytes = new byte[clone.data[i].length];
                System.arraycopy(clone.data[i], 0, bytes, 0, clone.data[i].length);
            } else {
                bytes = clone.data[i];
            }
            data[i] = bytes;
        }

        for (Map.Entry<byte[],byte[]> priv: clone.privs) {
            setPrivateExtension(priv.getKey(), priv.getValue());
        }
    }

    public SdesData(String cName, String name)
    {
        setCName(cName);
        setName(name);
    }

    public void writeDataToBuffer(BufferChunk packet)
    {
        // Writes non-null items in type order from CNAME to NOTE, then private extensions in
        // privs' iteration order, then the END byte.
        for (int i = SDESType.CNAME.value(); i <= SDESType.NOTE.value(); i++) {
            writePropertyToBuffer(typefromValue((byte) i), data[i], packet);
        }
        for (Map.Entry<byte[],byte[]> privItem: privs) {
            writePrivatePropertyToBuffer(privItem.getKey(),privItem.getValue(),packet);
        }
        packet.append(UnsignedBytes.checkedCast(SDESType.END.value()));
    }

    public void readDataFromBuffer(BufferChunk packet)
    {
        SDESType type = null;
        // Reads items until an END type byte; any type without a case here throws.
        while (true) {
            byte typeByte = packet.nextByte();
            type  = typefromValue(typeByte);
            if (type == SDESType.END){
                break;
            }
            switch (type) {
                case CNAME:
                case LOC:
                case NOTE:
                case NAME:
                case PHONE:
                case EMAIL:
                case TOOL:
                    readPropertyFromBuffer(type, packet);
                    break;
                case PRIV:
                    readPrivatePropertyFromBuffer(packet);
                    break;
                default:
                    throw new RuntimeException("Unexpected SDES Type"+type);
            }
        }
    }

    public int getSize()
    {
        // Example: CNAME "abc" takes 2 + 3 bytes and extension "PT" = "96" takes 3 + 2 + 2, so
        // with END the total is 5 + 7 + 1 = 13 bytes.
        int result = 0;
        for (int i = SDESType.CNAME.value(); i <= SDESType.NOTE.value(); i++) {
            if(data[i]!=null){
                result += 2 + data[i].length;
            }
        }
        for (Map.Entry<byte[],byte[]> privItem: privs) {
            result += 3 + privItem.getKey().length + (privItem.getValue() != null ? privItem.getValue().length : 0);
        }
        result += 1;
        return result;
    }

    public Map<String, String> getPrivateExtensions()
    {
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<byte[],byte[]> privItem: privs) {
            String key = new String(privItem.getKey(),Charsets.UTF_8);
            // An extension stored without a value maps to an empty string here, while
            // getPrivateExtension returns null for it.
            if(privItem.getValue() == null){
                result.put(key,"");
            } else {
                result.put(key, new String(privItem.getValue(),Charsets.UTF_8));
            }
        }
        return result;
    }

    public String getCName()
    {
        return getProperty(SDESType.CNAME);
    }

    private void setCName(String value)
    {
        // CNAME is mandatory, so null or empty is rejected; the other setters accept null to clear
        // their item.
        if (value == null || value.isEmpty()) {
            throw new RuntimeException("cName Must Be A Valid String");
        }

        setProperty(value, SDESType.CNAME);
    }

    public boolean updateData(SdesData data)
    {
        // Copies the items from NAME to NOTE that differ, and adds or replaces private extensions
        // whose value differs. Extensions absent from data are kept, so nothing is removed.
        // Returns true if anything was copied.
        boolean changed = false;
        for (int i = SDESType.NAME.value(); i <= SDESType.NOTE.value(); i++) {
            if(!BufferChunk.compare(this.data[i], data.data[i])){
                this.data[i] = BufferChunk.copy(data.data[i]);
                changed = true;
            }
        }

        for (Map.Entry<byte[],byte[]> dataPrivItem: data.privs) {
            byte[] key = dataPrivItem.getKey();
            byte[] value = dataPrivItem.getValue();
            boolean containsKey = privs.contains(key);
            if(!containsKey || !BufferChunk.compare(value,privs.get(key))){
                privs.put(BufferChunk.copy(key),BufferChunk.copy(value));
                changed = true;
            }
        }
        return changed;
    }

    public String getName()
    {
        return getProperty(SDESType.NAME);
    }

    public void setName(String value)
    {
        setProperty(value, SDESType.NAME);
    }

    public String getEMail()
    {
        return getProperty(SDESType.EMAIL);
    }

    public void setEMail(String value)
    {
        setProperty(value, SDESType.EMAIL);
    }

    public String getPhone()
    {
        return getProperty(SDESType.PHONE);
    }

    public void setPhone(String value)
    {
        setProperty(value, SDESType.PHONE);
    }

    public String getLocation()
    {
        return getProperty(SDESType.LOC);
    }

    public void setLocation(String value)
    {
        setProperty(value, SDESType.LOC);
    }

    public String getTool()
    {
        return getProperty(SDESType.TOOL);
    }

    public void setTool(String value)
    {
        setProperty(value, SDESType.TOOL);
    }

    public String getNote()
    {
        return getProperty(SDESType.NOTE);
    }

    public void setNote(String value)
    {
        setProperty(value, SDESType.NOTE);
    }

    public void setPrivateExtension(String prefix, String value)
    {
        if (prefix == null) {
            throw new IllegalArgumentException("prefix cannot be null");
        }
        byte[] prefixBytes = prefix.getBytes(Charsets.UTF_8);
        byte[] dataBytes = null;
        int dataLength = 0;

        if(value!=null){
            dataBytes = value.getBytes(Charsets.UTF_8);
            dataLength = dataBytes.length;
        }

        // Example: prefix "PT" with value "96" totals 4 bytes, within the 254 limit; a null value
        // stores the prefix alone.
        if ((prefixBytes.length + dataLength) <= MAX_PRIV_PROPERTY_LENGTH) {
            setPrivateExtension(prefixBytes, dataBytes);
        } else {
            throw new IllegalArgumentException("Prefix And DataBytes Exceeded" + MAX_PRIV_PROPERTY_LENGTH);
        }
    }

    public String getPrivateExtension(String prefix)
    {
        // Returns null when the prefix is absent or was stored without a value.
        if (privs != null) {
            byte[] prefixBytes = prefix.getBytes(Charsets.UTF_8);
            if(privs.containsKey(prefixBytes) && privs.get(prefixBytes)!=null){
                return new String(privs.get(prefixBytes), Charsets.UTF_8);
            }
        }
        return null;
    }

    private void setPrivateExtension(byte[] prefix, byte[] value)
    {
        if (privs == null) {
            privs = new SdesPrivateExtensionHashtable();
        }

        privs.put(prefix, value);
    }

    private String getProperty(SDESType sdesType)
    {
        return (data[sdesType.value()] != null) ? new String(data[sdesType.value()], Charsets.UTF_8) : null;
    }

    private void setProperty(String value, SDESType sdesType)
    {
        // A null value clears the item. An empty string stores a zero-length array, which is
        // written with length 0 but read back as null.
        byte[] dataBytes = null;
        if(value!=null){
            dataBytes = value.getBytes(Charsets.UTF_8);
            // More than 255 bytes cannot fit the one-byte length field.
            if (dataBytes.length > MAX_PROPERTY_LENGTH) {
                throw new IllegalArgumentException("SDES Item Data Bytes Exceeded " +
                        "MAX: " + MAX_PROPERTY_LENGTH + " " +
                        "Actual: " + dataBytes.length + " " +
                        "Data: " + value);
            }
        }

        data[sdesType.value()] = dataBytes;
    }

    private void readPropertyFromBuffer(SDESType sdesType, BufferChunk packet)
    {
        // the length octet is unsigned (0..255)
        int length = UnsignedBytes.toInt(packet.nextByte());
        // A zero length stores null, so the item counts as absent and is left out of the next
        // write.
        if(length != 0){
            BufferChunk chunk = packet.nextBufferChunk(length);
            data[sdesType.value()] = chunk.asBytes();
        } else {
            data[sdesType.value()] = null;
        }
    }

    private void readPrivatePropertyFromBuffer(BufferChunk packet)
    {
        int length = UnsignedBytes.toInt(packet.nextByte());
        int prefixLength = UnsignedBytes.toInt(packet.nextByte());
        // Example: length 5 with prefix length 2 leaves 5 - 2 - 1 = 2 data bytes; zero or less
        // stores a null value.
        int dataLength = length - prefixLength - 1;

        byte[] prefix = packet.nextBufferChunk(prefixLength).asBytes();
        byte[] value = null;
        if (dataLength>0)
        {
            value = packet.nextBufferChunk(dataLength).asBytes();
        }

        privs.put(prefix, value);
    }

    private void writePropertyToBuffer(SDESType type, byte[] value, BufferChunk packet)
    {
        if (value!=null) {
            packet.append(type.value());
            packet.append(UnsignedBytes.checkedCast(value.length));
            if(value.length!=0){
                packet.append(value);
            }
        }
    }

    private void writePrivatePropertyToBuffer(byte[] prefix, byte[] dataBytes, BufferChunk packet)
    {
        int prefixLength = prefix.length;
        int dataLength = dataBytes!=null ? dataBytes.length : 0;
        packet.append(SDESType.PRIV.value());
        // The length covers the prefix-length byte, the prefix and the data; checkedCast throws
        // IllegalArgumentException if the total exceeds 255.
        packet.append(UnsignedBytes.checkedCast(dataLength + prefixLength + 1));
        packet.append(UnsignedBytes.checkedCast(prefixLength));
        packet.append(prefix);
        if(dataBytes!=null){
            packet.append(dataBytes);
        }
    }

    private static SDESType typefromValue(byte value){
        // Read as unsigned, so bytes 128 to 255 become large indexes that fail the range check
        // instead of negative indexes.
        int index = UnsignedBytes.toInt(value);
        if (index >= valuesToType.length) {
            throw new RuntimeException("Unexpected SDES Type" + index);
        }
        return valuesToType[index];
    }
}

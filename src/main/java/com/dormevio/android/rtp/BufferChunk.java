/*
 * Views a window of a byte array, from index for length bytes, and uses it both to build and to
 * parse packets. The append methods write just past the window's end and grow length, bounded by
 * getAvailableBuffer. The next methods read at the window's start, moving index forward while
 * shrinking length, so the same chunk can be filled first and consumed afterwards. The get and set
 * methods address bytes by offset from index without moving the window. peek and nextBufferChunk
 * return chunks over the same array, while asBytes and copy return new arrays.
 */
package com.dormevio.android.rtp;

import com.google.common.primitives.Longs;
import com.google.common.primitives.UnsignedBytes;
import com.google.common.primitives.UnsignedInteger;
import com.google.common.primitives.UnsignedLong;

import java.nio.ByteOrder;
import java.util.Arrays;

public class BufferChunk {
    /**
     * Host byte order is read once; it picks the byte layout used by the 16- and 32-bit helpers.
     */
    private static final boolean littleEndian = (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN));

    private byte[]                      buffer                   = null;
    private int                         index                    = 0;
    private int                         length                   = 0;
    private final boolean disposed;

    /**
     * A new chunk is empty and writable: length starts at 0 and the whole array is free space. A
     * size of 0 is rejected.
     */
    public BufferChunk(int size) {
        this.disposed = false;
        validateNonNegative(size);
        validateNotZeroLength(size);

        this.buffer = new byte[size];
        this.length = 0;
    }

    /**
     * Wraps the given array without copying and treats all of it as data ready to read.
     */
    public BufferChunk(byte[] abytes) {
        this.disposed = false;

        validateObject(abytes);
        validateNotZeroLength(abytes.length);

        this.buffer = abytes;
        this.length = abytes.length;
    }

    /**
     * A window over part of an existing array. The array must be non-empty, but the window's
     * length may be 0, which lets peek make empty views.
     */
    public BufferChunk(byte[] abytes, int index, int length) {
        this.disposed = false;

        validateObject(abytes);
        validateNotZeroLength(abytes.length);

        validateNonNegative(index);
        validateNonNegative(length);

        validatePointerData(index, length, abytes.length);

        this.buffer = abytes;
        this.index = index;
        this.length = length;
    }

    public void append(UnsignedInteger value) {
        this.append(value.intValue());
    }

    public void append(final char a) {
        this.append((short) a);
    }

    /**
     * Space is checked before length grows, so a failed append leaves the chunk unchanged. The
     * value is then written at the old end, offset length - 2 from index.
     */
    public void append(final short a) {
        validateSufficientSpace(2, this.getAvailableBuffer());

        this.length += 2;
        _setInt16(this.length - 2, a);
    }

    public void append(final int a) {
        validateSufficientSpace(4, this.getAvailableBuffer());

        this.length += 4;

        _setInt32(this.length - 4, a);
    }

    public void append(final byte a) {
        validateSufficientSpace(1, this.getAvailableBuffer());

        // Example: with index 2 and length 3, the byte goes to array position 5 and length becomes
        // 4.
        this.buffer[this.index + this.length++] = a;
    }

    /**
     * Copies only the source's window, not its whole array, and does not advance the source.
     */
    public void append(final BufferChunk buffer) {
        validateObject(buffer);
        validateNotZeroLength(buffer.length);
        validateSufficientSpace(buffer.length, this.getAvailableBuffer());

        System.arraycopy(buffer.buffer, buffer.index, this.buffer, this.index + this.length, buffer.length);
        this.length += buffer.length;
    }

    public void append(final byte[] abytes) {
        validateObject(abytes);
        validateNotZeroLength(abytes.length);
        validateSufficientSpace(abytes.length, this.getAvailableBuffer());

        System.arraycopy(abytes, 0, this.buffer, this.index + this.length, abytes.length);
        this.length += abytes.length;
    }

    /**
     * Overwrites bytes already inside the window rather than appending: with length 8, offset 6
     * fits, while offset 7 throws InsufficientSpaceException.
     */
    public void setInt16(final int offset, final short input) {
        validateNonNegative(offset);
        validateSufficientSpace(2, this.length - offset);

        _setInt16(offset, input);
    }

    /**
     * Free space after the window: a 10-byte array with index 2 and length 5 leaves 3.
     */
    public int getAvailableBuffer() {
        return this.buffer.length - this.index - this.length;
    }

    public void append(UnsignedLong a) {
        validateSufficientSpace(8, this.getAvailableBuffer());

        this.length += 8;
        this._setUInt64(this.length - 8, a);
    }

    public int getLength() {
        return length;
    }

    /**
     * The window may grow up to the end of the array, so bytes already placed there become part of
     * the data.
     */
    public void setLength(int v) {
        validateNonNegative(v);
        validatePointerData(this.index, v, this.buffer.length);

        this.length = v;
    }

    public int getIndex() {
        return index;
    }

    public byte[] getBuffer() {
        return this.buffer;
    }

    /**
     * The returned chunk shares this array, and this chunk's window then starts just after it.
     */
    public BufferChunk nextBufferChunk(int length) {
        BufferChunk chunk = this.peek(0, length);

        this.length -= length;
        this.index += length;

        return chunk;
    }

    /**
     * Clamps the request to what remains: asking for 10 with 6 left returns a 6-byte chunk and
     * empties this one.
     */
    public BufferChunk nextBufferChunkMax(int length) {
        return this.nextBufferChunk((length > this.getLength()) ? this.getLength() : length);
    }

    public byte nextByte() {
        byte value = this.getByte(0);

        this.length--;
        this.index++;

        return value;
    }

    public UnsignedLong nextUInt64() {
        return UnsignedLong.fromLongBits(nextInt64());
    }

    /**
     * Reinterprets the signed 16 bits as an unsigned char, so bytes that read as -1 return 65535.
     */
    public char nextUInt16() {
        return (char)nextInt16();
    }

    public short nextInt16() {
        short value = this.getInt16(0);

        this.length -= 2;
        this.index += 2;

        return value;
    }

    public long nextInt64() {
        long value = this.getInt64(0);

        this.length -= 8;
        this.index += 8;

        return value;
    }

    public byte getByte(int offset) {
        return this.getByteAt(offset);
    }

    /**
     * Rejects an empty window first, then an offset at or past the end: with length 4, offset 3
     * works and offset 4 throws InsufficientDataException.
     */
    public byte getByteAt(int offset) {
        this.validateNonNegative(offset);
        this.validateNotZeroLength(this.length);
        this.validateSufficientData(1, this.length - offset);

        return this.buffer[this.index + offset];
    }

    public void setByteAt(int offset, byte value) {
        this.validateNonNegative(offset);
        this.validateSufficientSpace(1, this.length - offset);

        this.buffer[this.index + offset] = value;
    }

    /**
     * Goes through the unsigned 64-bit read and keeps its raw bits, so the byte layout matches
     * _getUInt64.
     */
    public long getInt64(int offset) {
        return this.getUInt64(offset).longValue();
    }

    public UnsignedLong getUInt64(int offset) {
        this.validateNonNegative(offset);
        this.validateNotZeroLength(this.length - offset);
        this.validateSufficientData(8, this.length - offset);

        return _getUInt64(offset);
    }

    public UnsignedInteger nextUInt32() {
        return UnsignedInteger.fromIntBits(this.nextInt32());
    }

    public int nextInt32() {
        int value = getInt32(0);

        this.length -= 4;
        this.index += 4;

        return value;
    }

    public int getInt32(int offset) {
        this.validateNonNegative(offset);
        this.validateNotZeroLength(this.length - offset);
        this.validateSufficientData(4, this.length - offset);

        return _getInt32(offset);
    }

    public short getInt16(int offset) {
        this.validateNonNegative(offset);
        this.validateNotZeroLength(this.length - offset);
        this.validateSufficientData(2, this.length - offset);

        return _getInt16(offset);
    }

    /**
     * The offset is relative to this chunk's index. No bytes are copied, so writes through either
     * chunk are seen by both.
     */
    public BufferChunk peek(int offset, int length) {
        return new BufferChunk(this.buffer, this.index + offset, length);
    }

    /**
     * Copies the window into a new array. An empty window throws instead of returning a
     * zero-length array.
     */
    public byte[] asBytes() {
        this.validateNotZeroLength(this.length);
        byte[] abytes = new byte[this.length];

        System.arraycopy(this.buffer, this.index, abytes, 0, this.length);

        return abytes;
    }

    /**
     * Makes the whole array writable again without clearing its bytes.
     */
    public void reset() {
        this.index = 0;
        this.length = 0;
    }

    public void reset(int index, int length) {
        this.validateNonNegative(index);
        this.validateNonNegative(length);
        this.validatePointerData(index, length, this.buffer.length);

        this.index = index;
        this.length = length;
    }

    public char getUInt16(int offset) {
        return (char) (this.getInt16(offset));
    }

    public void setUInt16(int offset, char input) {
        this.setInt16(offset, (short)input);
    }

    public UnsignedInteger getUInt32(int offset) {
        return UnsignedInteger.fromIntBits(this.getInt32(offset));
    }

    public void setUInt32(int offset, UnsignedInteger v) {
        this.setInt32(offset, v.intValue());
    }

    /**
     * Null in gives null out; otherwise the result is a new array with the same length and
     * content.
     */
    public static byte[] copy(byte[] source) {
        byte[] dest = null;

        if (source != null) {
            dest = Arrays.copyOf(source, source.length);
        }

        return dest;
    }

    /**
     * True when both are null and false when only one is; otherwise lengths are compared, then
     * bytes, stopping at the first difference.
     */
    public static boolean compare(byte[] array1, byte[] array2) {
        if (array1 == null || array2 == null) {
            if (array1 == array2) {
                return true;
            }

            return false;
        }

        if (array1.length != array2.length) {
            return false;
        }

        int x = 0;

        while (x < array1.length) {
            if (array1[x] != array2[x]) {
                break;
            }

            x++;
        }

        return (x == array1.length);
    }

    /**
     * Like setInt16, this only overwrites bytes inside the window.
     */
    private void setInt32(int offset, int value) {
        validateNonNegative(offset);
        validateSufficientSpace(4, this.length - offset);

        _setInt32(offset, value);
    }

    private static void validateNonNegative(int size) {
        if (size < 0) {
            throw new IllegalArgumentException("Value cannot be negative " + size);
        }
    }

    private static void validateNotZeroLength(int length) {
        if (length == 0) {
            throw new IllegalArgumentException("Value cannot be zero " + length);
        }
    }

    private static void validateObject(Object object) {
        if (object == null) {
            throw new IllegalArgumentException("Object cannot be null");
        }
    }

    /**
     * Checks that the window's end, index + length, stays within an array of the given size: index
     * 6 with length 5 fails for 10 bytes.
     */
    private static void validatePointerData(final int index, final int length, final int buffer) {
        if ((index + length) > buffer) {
            throw new IllegalArgumentException("Index and length do not point to invalid data");
        }
    }

    private static void validateSufficientSpace(int require, int available) {
        if (require > available) {
            throw new InsufficientSpaceException("Buffer does not have enough space");
        }
    }

    private static void validateSufficientData(int require, int available) {
        if (require > available) {
            throw new InsufficientDataException("BufferChunk Does Not Have Enough Data");
        }
    }

    /**
     * On a little-endian host the most significant byte is stored first; on any other host the
     * least significant byte is. _getInt32 makes the same choice in reverse, so a value written
     * and read on one host round-trips.
     */
    private void _setInt32(final int offset, final int value) {
        if (littleEndian) {
            this.buffer[this.index + offset + 0] = (byte) (value >> 24);
            this.buffer[this.index + offset + 1] = (byte) (value >> 16);
            this.buffer[this.index + offset + 2] = (byte) (value >> 8);
            this.buffer[this.index + offset + 3] = (byte) (value >> 0);
        } else {
            this.buffer[this.index + offset + 0] = (byte) (value >> 0);
            this.buffer[this.index + offset + 1] = (byte) (value >> 8);
            this.buffer[this.index + offset + 2] = (byte) (value >> 16);
            this.buffer[this.index + offset + 3] = (byte) (value >> 24);
        }
    }

    private void _setUInt64(int offset, UnsignedLong a) {
        byte[] abytes = Longs.toByteArray(a.longValue());

        // stored in reverse of Longs' big-endian order, matching _getUInt64
        for (int i = 0; i < 8; i++) {
            this.buffer[this.index + offset + i] = abytes[7 - i];
        }
    }

    private void _setInt16(final int offset, final short input) {
        if (littleEndian) {
            this.buffer[this.index + offset + 0] = (byte) (input >> 8);
            this.buffer[this.index + offset + 1] = (byte) (input >> 0);
        } else {
            this.buffer[this.index + offset + 0] = (byte) (input >> 0);
            this.buffer[this.index + offset + 1] = (byte) (input >> 8);
        }
    }

    private UnsignedLong _getUInt64(int offset) {
        byte[] abytes = new byte[8];

        for (int i = 0; i < 8; i++) {
            abytes[i] = this.buffer[this.index + offset + 7 - i];
        }

        return UnsignedLong.fromLongBits(Longs.fromByteArray(abytes));
    }

    /**
     * Bytes are taken as unsigned 0..255, so the sum of the shifted parts equals their bitwise OR.
     * Example: 00 00 01 02 reads as 258 on a little-endian host.
     */
    private int _getInt32(final int offset) {
        if (BufferChunk.littleEndian) {
            return (UnsignedBytes.toInt(this.buffer[this.index + offset + 0]) << 24)
                    + (UnsignedBytes.toInt(this.buffer[this.index + offset + 1]) << 16)
                    + (UnsignedBytes.toInt(this.buffer[this.index + offset + 2]) << 8)
                    + (UnsignedBytes.toInt(this.buffer[this.index + offset + 3]) << 0);
        } else {
            return (UnsignedBytes.toInt(this.buffer[this.index + offset + 0]) << 0)
                    + (UnsignedBytes.toInt(this.buffer[this.index + offset + 1]) << 8)
                    + (UnsignedBytes.toInt(this.buffer[this.index + offset + 2]) << 16)
                    + (UnsignedBytes.toInt(this.buffer[this.index + offset + 3]) << 24);
        }

    }

    /**
     * Same scheme over two bytes, then narrowed to short, so FF FF gives -1.
     */
    private short _getInt16(int offset) {
        if (littleEndian) {
            return (short) ((UnsignedBytes.toInt(this.buffer[this.index + offset + 0]) << 8)
                    + (UnsignedBytes.toInt(this.buffer[this.index + offset + 1]) << 0));
        } else {
            return (short) ((UnsignedBytes.toInt(this.buffer[this.index + offset + 0]) << 0)
                    + (UnsignedBytes.toInt(this.buffer[this.index + offset + 1]) << 8));
        }
    }
}

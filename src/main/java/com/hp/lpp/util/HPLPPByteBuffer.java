package com.hp.lpp.util;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * Big-endian byte buffer shared by the transports, the scanner and the messages. It follows
 * java.nio's position, limit, flip and compact rules, so reads past the limit throw
 * BufferUnderflowException and writes past it BufferOverflowException.
 */
public class HPLPPByteBuffer {

    /**
     * Receives a run of the backing array without copying it.
     */
    public interface Reader {
        void read(byte[] bytes, int offset, int length);
    }

    private final ByteBuffer buffer;

    public HPLPPByteBuffer(int capacity) {
        this(ByteBuffer.allocate(capacity));
    }

    /**
     * Wraps the data for reading: position 0, limit the array length.
     */
    public HPLPPByteBuffer(byte[] data) {
        this(ByteBuffer.wrap(data));
    }

    private HPLPPByteBuffer(ByteBuffer buffer) {
        this.buffer = buffer.order(ByteOrder.BIG_ENDIAN);
    }

    public int getPosition() {
        return buffer.position();
    }

    public void setPos(int position) {
        buffer.position(position);
    }

    public void limit(int limit) {
        buffer.limit(limit);
    }

    public int remaining() {
        return buffer.remaining();
    }

    public boolean hasRemaining() {
        return buffer.hasRemaining();
    }

    public void flip() {
        buffer.flip();
    }

    public void clear() {
        buffer.clear();
    }

    /**
     * Moves the unread bytes to the front and leaves the buffer ready for writing after them.
     */
    public void compact() {
        buffer.compact();
    }

    /**
     * A view of the remaining bytes that shares their content; its position starts at 0.
     */
    public HPLPPByteBuffer slice() {
        return new HPLPPByteBuffer(buffer.slice());
    }

    public byte readByte() {
        return buffer.get();
    }

    public int readByteAsInt() {
        return buffer.get() & 0xFF;
    }

    public short readShort() {
        return buffer.getShort();
    }

    public int readShortAsInt() {
        return buffer.getShort() & 0xFFFF;
    }

    public int readInt() {
        return buffer.getInt();
    }

    public long readLong() {
        return buffer.getLong();
    }

    public byte[] readByteArray(int length) {
        byte[] data = new byte[length];
        buffer.get(data);
        return data;
    }

    public UUID readUUID() {
        long most = buffer.getLong();
        return new UUID(most, buffer.getLong());
    }

    /**
     * Reads six bytes as an upper-case, colon separated MAC address.
     */
    public String readMAC() {
        StringBuilder mac = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            if (i > 0) {
                mac.append(':');
            }
            mac.append(String.format(Locale.US, "%02X", buffer.get()));
        }
        return mac.toString();
    }

    /**
     * Reads a length byte, then that many UTF-8 bytes.
     */
    public String readString() {
        return new String(readByteArray(readByteAsInt()), StandardCharsets.UTF_8);
    }

    /**
     * Copies the remaining bytes and consumes them.
     */
    public byte[] copyRemainingData() {
        return readByteArray(buffer.remaining());
    }

    public void writeByte(byte value) {
        buffer.put(value);
    }

    public void writeShort(short value) {
        buffer.putShort(value);
    }

    public void writeInt(int value) {
        buffer.putInt(value);
    }

    public void writeLong(long value) {
        buffer.putLong(value);
    }

    public void writeByteArray(byte[] data) {
        buffer.put(data);
    }

    public void writeByteArray(byte[] data, int offset, int length) {
        buffer.put(data, offset, length);
    }

    public void writeUUID(UUID uuid) {
        buffer.putLong(uuid.getMostSignificantBits());
        buffer.putLong(uuid.getLeastSignificantBits());
    }

    /**
     * Writes a MAC address such as "A0:B1:C2:D3:E4:F5" as six bytes.
     */
    public void writeMAC(String mac) {
        String[] parts = mac.split(":");
        if (parts.length != 6) {
            throw new IllegalArgumentException("Bad MAC address " + mac);
        }
        for (String part : parts) {
            buffer.put((byte) Integer.parseInt(part, 16));
        }
    }

    /**
     * Hands the next length bytes to the reader straight from the backing array, then moves the
     * position past them.
     */
    public void getWithReader(Reader reader, int length) {
        if (length > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        reader.read(buffer.array(), buffer.arrayOffset() + buffer.position(), length);
        buffer.position(buffer.position() + length);
    }
}

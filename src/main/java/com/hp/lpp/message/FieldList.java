package com.hp.lpp.message;

import com.hp.lpp.util.HPLPPByteBuffer;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The field lists of the read and write messages. A list of ids is a count byte, then one id byte
 * each; a list of values is a count byte, then per field its id byte, a length byte and the value
 * (numbers big-endian and unsigned, of any length the value needs; text UTF-8).
 */
final class FieldList {
    private final Map<Byte, byte[]> values = new LinkedHashMap<>();

    static void writeIds(HPLPPByteBuffer buffer, Collection<Byte> ids) {
        buffer.writeByte((byte) ids.size());
        for (Byte id : ids) {
            buffer.writeByte(id);
        }
    }

    static void writeValue(HPLPPByteBuffer buffer, byte id, byte[] value) {
        buffer.writeByte(id);
        buffer.writeByte((byte) value.length);
        buffer.writeByteArray(value);
    }

    /**
     * Writes the low size bytes of the number.
     */
    static void writeNumber(HPLPPByteBuffer buffer, byte id, long number, int size) {
        byte[] value = new byte[size];
        for (int i = size - 1; i >= 0; i--, number >>= 8) {
            value[i] = (byte) number;
        }
        writeValue(buffer, id, value);
    }

    /**
     * Reads a list of values; a later value for the same id replaces an earlier one.
     */
    static FieldList read(HPLPPByteBuffer payload) {
        FieldList list = new FieldList();
        int count = payload.readByteAsInt();
        for (int i = 0; i < count; i++) {
            byte id = payload.readByte();
            list.values.put(id, payload.readByteArray(payload.readByteAsInt()));
        }
        return list;
    }

    Collection<Byte> getIds() {
        return values.keySet();
    }

    /**
     * @return the field's value as an unsigned number, or null if it was not returned
     */
    Long getNumber(byte id) {
        byte[] value = values.get(id);
        if (value == null) {
            return null;
        }
        long number = 0;
        for (byte b : value) {
            number = (number << 8) | (b & 0xFF);
        }
        return number;
    }

    Integer getInt(byte id) {
        Long number = getNumber(id);
        return number == null ? null : number.intValue();
    }

    /**
     * @return the field's value as UTF-8 text, or null if it was not returned
     */
    String getText(byte id) {
        byte[] value = values.get(id);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    byte[] getBytes(byte id) {
        return values.get(id);
    }
}

package com.hp.lpp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.BufferUnderflowException;
import org.junit.Test;

public class HPLPPByteBufferTest {

    /** The BTC receive path: unread bytes survive compact, new data lands after them, slices read the payload. */
    @Test
    public void compactKeepsUnreadBytesAndSliceIsLimitedView() {
        HPLPPByteBuffer buffer = new HPLPPByteBuffer(16);
        buffer.writeByteArray(new byte[]{1, 2, 3, 4, 5});
        buffer.flip();
        assertEquals(0x0102, buffer.readShort());

        buffer.compact();
        buffer.writeByteArray(new byte[]{(byte) 0xFF, (byte) 0xFE, 9});
        buffer.flip();
        assertEquals(6, buffer.remaining());
        assertEquals(3, buffer.readByte());

        HPLPPByteBuffer slice = buffer.slice();
        buffer.setPos(buffer.getPosition() + 3);
        slice.limit(3);
        assertEquals(0, slice.getPosition());
        assertArrayEquals(new byte[]{4, 5, (byte) 0xFF}, slice.readByteArray(3));
        try {
            slice.readByte();
            fail("read past the slice's limit");
        } catch (BufferUnderflowException expected) {
        }
        // Big-endian and unsigned
        assertEquals(0xFE09, buffer.readShortAsInt());
        assertEquals(0, buffer.remaining());
    }
}

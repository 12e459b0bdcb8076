/*
 * Exercises MessageFactory, which turns a reply payload into a message object chosen by the
 * payload's first byte, and also the wire layout of several requests. The helpers serialize a
 * request into a flipped 64-byte buffer, build payloads from int literals, and demand a
 * DeserializeParseException for bad input. The tests cover exact byte layouts, parsing from a
 * slice of a larger frame, the mapping of every response code, malformed payloads, and optional
 * trailing bytes.
 */
package com.hp.lpp.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.util.HPLPPByteBuffer;
import org.junit.Test;

public class MessageFactoryTest {

    private static byte[] serialize(BaseMessage message) {
        HPLPPByteBuffer buffer = new HPLPPByteBuffer(64);
        message.serializeMessage(buffer);
        buffer.flip();
        return buffer.copyRemainingData();
    }

    private static BaseMessage parse(int... bytes) throws DeserializeParseException {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        return MessageFactory.getMessage(new HPLPPByteBuffer(data));
    }

    /**
     * Passes only if parsing throws DeserializeParseException. Any other exception escapes and
     * fails the test, and a successful parse reaches fail.
     */
    private static void assertRejected(int... bytes) {
        try {
            parse(bytes);
            fail("parsed a bad payload");
        } catch (DeserializeParseException expected) {
        }
    }

    @Test
    public void fileWriteRequestCarriesHandleOffsetAndClampedData() {
        byte[] image = {10, 11, 12, 13, 14, 15};
        FileWriteRequestMessage write = new FileWriteRequestMessage();
        write.setFileHandle((byte) 7);
        // Offset 4 with a requested length of 100 is clamped to the 2 bytes left. The frame is
        // therefore code 0x21, handle 7, a big-endian 4-byte offset of 4, a 4-byte length of 2,
        // then bytes 14 and 15.
        write.setFileData(image, 4, 100);
        byte[] wire = serialize(write);
        assertArrayEquals(new byte[]{0x21, 7, 0, 0, 0, 4, 0, 0, 0, 2, 14, 15}, wire);
        // The header size counts everything except the data: 12 - 2 = 10 bytes.
        assertEquals(wire.length - 2, write.getHeaderByteSize());

        FileWriteRequestMessage pause = new FileWriteRequestMessage();
        pause.setFileHandle((byte) 7);
        // With no data set, the message serializes as its header alone.
        assertEquals(pause.getHeaderByteSize(), serialize(pause).length);

        // Code 0x16 is followed by two big-endian fields: an 8-byte 1000 (0x03E8) and a 4-byte
        // 19800 (0x4D58).
        assertArrayEquals(new byte[]{0x16, 0, 0, 0, 0, 0, 0, 0x03, (byte) 0xE8, 0, 0, 0x4D, 0x58},
                serialize(new SetTimeRequestMessage(1000, 19800)));
    }

    @Test
    public void repliesParseFromPayloadStart() throws Exception {
        // BTC hands over a slice that starts at the payload and ends with it
        HPLPPByteBuffer frame = new HPLPPByteBuffer(new byte[]{0x48, 0x50, 0x2B, 1, 12,
                (byte) 0xA1, 0, 7, 1, 0, 0, 1, 0, 0, 0, 2, 0, 0x55});
        // The first five bytes come before the payload. The slice starts at reply code 0xA1, and
        // the limit of 12 cuts off the final 0x55, so the factory sees only the payload.
        frame.setPos(5);
        HPLPPByteBuffer payload = frame.slice();
        payload.limit(12);
        FileWriteResponseMessage write = (FileWriteResponseMessage) MessageFactory.getMessage(payload);
        // Handle 7 and status 1 are followed by 4-byte big-endian lengths: 0x00000100 = 256
        // received and 0x00000200 = 512 total.
        assertEquals(7, write.getFileHandle());
        assertEquals(1, write.getStatus());
        assertEquals(256, write.getReceivedLength());
        assertEquals(512, write.getTotalLength());

        BTCIFConfigResponseMessage config = (BTCIFConfigResponseMessage) parse(0x82, 0,
                0xA0, 0xB1, 0xC2, 0xD3, 0xE4, 0xF5, 0, 0, 0x13, 0x88);
        // The six address bytes become a colon-separated upper-case string, and the 4-byte value
        // 0x00001388 that follows gives 5000.
        assertEquals("A0:B1:C2:D3:E4:F5", config.getHostMac());
        assertEquals(5000, config.getMaxMessageSize());

        // Handle 3, then a 2-byte job id, 0x0102.
        PrintStartResponseMessage start = (PrintStartResponseMessage) parse(0xA0, 0, 3, 0x01, 0x02);
        assertEquals(3, start.getFileHandle());
        assertEquals(0x0102, start.getJobID());
    }

    @Test
    public void everyReplyCodeMapsToItsClass() throws Exception {
        // Each response code, given only error byte 0x05, must parse into a reply that reports the
        // same code and error. A response code with no factory branch therefore fails here.
        for (BaseMessage.CommandCode code : BaseMessage.CommandCode.values()) {
            if (code.isResponse()) {
                BaseMessage reply = parse(code.getValue(), 0x05);
                assertEquals(code, reply.getCommandCode());
                assertEquals(0x05, reply.getErrorCode());
            }
        }
        // Code 0x7F is not covered by the response loop but still maps to TARGET_EVENT. Its second
        // byte is the event code, as the last test shows.
        assertEquals(BaseMessage.CommandCode.TARGET_EVENT, parse(0x7F, 0x01).getCommandCode());
    }

    @Test
    public void badPayloadsAreRejected() {
        // An empty payload has no code byte to dispatch on.
        assertRejected();
        assertRejected(0x55, 0);            // unknown code
        assertRejected(0x20, 0, 0, 0, 1);   // a request code
        assertRejected(0xA1, 0, 7, 1);      // short file write reply
        assertRejected(0x7F);               // event without its code
        assertRejected(0xA2, 0, 0, 0, 5, 1, 2); // chunk longer than the payload
    }

    @Test
    public void fileReadAndTargetEventOptionalBytes() throws Exception {
        // Error 0, a remaining flag of 1, a 2-byte length of 2, then the two data bytes.
        FileReadResponseMessage chunk = (FileReadResponseMessage) parse(0xA2, 0, 1, 0, 2, 8, 9);
        assertTrue(chunk.hasRemaining());
        assertArrayEquals(new byte[]{8, 9}, chunk.getData());
        // A flag of 0 clears hasRemaining, and a length of 0 yields null data rather than an empty
        // array.
        FileReadResponseMessage empty = (FileReadResponseMessage) parse(0xA2, 0, 0, 0, 0);
        assertFalse(empty.hasRemaining());
        assertNull(empty.getData());

        // Event info is whatever follows the event code: when nothing follows it is null, and two
        // trailing bytes come back as a 2-byte array.
        TargetEventMessage bare = (TargetEventMessage) parse(0x7F, 0x03);
        assertEquals(3, bare.getEventCode());
        assertNull(bare.getEventInfo());
        assertArrayEquals(new byte[]{0, 1}, ((TargetEventMessage) parse(0x7F, 0x0A, 0, 1)).getEventInfo());
    }
}

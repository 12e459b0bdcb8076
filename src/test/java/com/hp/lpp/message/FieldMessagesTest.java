/*
 * Checks how requests made of field lists serialize, and how their replies parse from raw
 * payloads. Requests are written into a 64-byte buffer, flipped and copied out, so each test
 * compares exact wire bytes. Replies are built from int literals, passed to MessageFactory and
 * cast to the class that their first byte selects. Error replies must leave every field empty.
 */
package com.hp.lpp.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hp.lpp.message.model.JobProperty;
import com.hp.lpp.message.model.JobPropertyFields;
import com.hp.lpp.message.model.StatusFields;
import com.hp.lpp.util.HPLPPByteBuffer;

import java.util.Arrays;

import org.junit.Test;

public class FieldMessagesTest {

    /**
     * Narrows each int to a byte, so a test can write values such as 0x90 or 200 without casts.
     */
    private static HPLPPByteBuffer payload(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return new HPLPPByteBuffer(data);
    }

    private static byte[] serialize(BaseMessage message) {
        HPLPPByteBuffer buffer = new HPLPPByteBuffer(64);
        message.serializeMessage(buffer);
        // Flipping switches the buffer from writing to reading, so the copy holds exactly the
        // serialized bytes.
        buffer.flip();
        return buffer.copyRemainingData();
    }

    @Test
    public void readStatusAsksOnceAndParsesAnySubset() throws Exception {
        ReadStatusRequestMessage request = new ReadStatusRequestMessage();
        request.addAttribute(StatusFields.BATTERY_LEVEL);
        // The null and the repeated BATTERY_LEVEL are dropped, so the wire form is code 0x10, a
        // count of 2, then field identifiers 2 and 9.
        request.addAttribute(null);
        request.addAttribute(StatusFields.NUMBER_OF_HOSTS);
        request.addAttribute(StatusFields.BATTERY_LEVEL);
        assertArrayEquals(new byte[]{0x10, 2, 2, 9}, serialize(request));

        ReadStatusResponseMessage response = (ReadStatusResponseMessage) MessageFactory.getMessage(
                payload(0x90, 0, 4, 2, 1, 87, 1, 1, 1, 9, 1, 2, 4, 2, 0x01, 0x2C));
        assertEquals(87, response.getBatteryLevel().intValue());
        assertEquals(ReadStatusResponseMessage.BatteryStatus.CHARGING, response.getBatteryStatus());
        assertEquals(2, response.getNumberOfHosts());
    }

    @Test
    public void errorReplyCarriesNoFields() throws Exception {
        // A nonzero error byte with nothing after it still parses: battery level stays null and
        // the host count reads 0.
        ReadStatusResponseMessage status = (ReadStatusResponseMessage) MessageFactory.getMessage(payload(0x90, 0x0C));
        assertEquals(0x0C, status.getErrorCode());
        assertNull(status.getBatteryLevel());
        assertEquals(0, status.getNumberOfHosts());
        ReadJobPropertyResponseMessage job = (ReadJobPropertyResponseMessage) MessageFactory.getMessage(payload(0xA4, 0x05));
        assertNull(job.getProperties());
    }

    @Test
    public void jobPropertiesGoOutAsSetAndComeBackWithTheJobId() throws Exception {
        JobProperty property = new JobProperty();
        property.setJobID((short) 0x0102);
        property.setNumCopies((byte) 2);
        property.setRgbColor(0xFF8000);
        // Code 0x23, job id 0x0102 in big-endian, a count of 2, then entries only for the two
        // properties set: copies (id 1, one byte) and colour (id 3, four bytes, 0x00FF8000
        // big-endian).
        assertArrayEquals(new byte[]{0x23, 1, 2, 2, 1, 1, 2, 3, 4, 0, (byte) 0xFF, (byte) 0x80, 0},
                serialize(new WriteJobPropertyRequestMessage(property)));

        ReadJobPropertyResponseMessage response = (ReadJobPropertyResponseMessage) MessageFactory.getMessage(
                payload(0xA4, 0, 0, 7, 2, 7, 1, 200, 0x55, 1, 1));
        JobProperty read = response.getProperties();
        assertEquals(7, read.getJobID());
        assertEquals(Integer.valueOf(200), read.getValue(JobPropertyFields.INTENSITY));

        // A count of 2 is followed by two big-endian shorts: 0x0007 and 0x0100, which is 256.
        ListJobsResponseMessage list = (ListJobsResponseMessage) MessageFactory.getMessage(payload(0xA5, 0, 2, 0, 7, 1, 0));
        assertEquals(Arrays.asList((short) 7, (short) 256), list.getJobIds());
    }
}

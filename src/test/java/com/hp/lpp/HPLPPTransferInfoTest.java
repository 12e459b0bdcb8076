/*
 * Checks how a transfer record over a byte image tracks confirmed progress and hashes its data.
 * Each confirmation passes a running byte offset, and position, remaining bytes and progress all
 * come from the last offset measured against the image length.
 */
package com.hp.lpp;

import static org.junit.Assert.assertEquals;

import com.hp.lpp.util.Bytes;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class HPLPPTransferInfoTest {

    @Test
    public void confirmedLengthIsCumulativeAndDrivesProgress() {
        HPLPPTransferInfo info = new HPLPPTransferInfo(new byte[1000], HPLPPTransferInfo.TransferType.IMAGE);
        info.setPacketSize(232);
        assertEquals(0f, info.getProgress(), 0f);

        info.confirmPage(232);
        // The second call passes the running total rather than another 232, so the position is 464
        // and not 696; 1000 - 464 leaves 536, and 464 / 1000 gives 0.464.
        info.confirmPage(464);
        assertEquals(464, info.getCurrentPosition());
        assertEquals(536, info.remaining());
        assertEquals(0.464f, info.getProgress(), 1e-6f);

        // A count past the end is held at the end
        info.confirmPage(1200);
        assertEquals(0, info.remaining());
        assertEquals(1f, info.getProgress(), 0f);
    }

    @Test
    public void emptyImageCountsAsDoneAndShaIsSha256() {
        HPLPPTransferInfo empty = new HPLPPTransferInfo(new byte[0], HPLPPTransferInfo.TransferType.FIRMWARE);
        // A zero-length image reports progress 1, as if already complete.
        assertEquals(1f, empty.getProgress(), 0f);

        HPLPPTransferInfo abc = new HPLPPTransferInfo("abc".getBytes(StandardCharsets.US_ASCII), HPLPPTransferInfo.TransferType.FIRMWARE);
        // The expected value is the standard SHA-256 digest of "abc", in upper-case hex.
        assertEquals("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD", Bytes.toHex(abc.calculateSHA()));
    }
}

/*
 * Tells the target to apply an update image, sending when to apply it and the CRC of the image.
 */
package com.hp.lpp.message;

import com.hp.lpp.message.model.UpdateTimingIdentifier;
import com.hp.lpp.util.HPLPPByteBuffer;

// Layout: code 0x31, UpdateTimingIdentifier (1), CRC of the image (4).
public class UpdateApplyRequestMessage extends RequestMessage<UpdateApplyResponseMessage> {
    private byte timing = UpdateTimingIdentifier.IMMEDIATE.getValue();
    /**
     * Stays 0 until setCRC is called.
     */
    private int crc;

    public UpdateApplyRequestMessage() {
        super(CommandCode.UPDATE_APPLY_REQ);
    }

    public void setCRC(int crc) {
        this.crc = crc;
    }

    /**
     * IMMEDIATE unless set.
     */
    public void setTiming(byte timing) {
        // Takes the raw wire byte, so any value is sent unchanged, not only UpdateTimingIdentifier
        // ones.
        this.timing = timing;
    }

    @Override
    public void serializeMessage(HPLPPByteBuffer buffer) {
        super.serializeMessage(buffer);
        // Layout order: the timing byte, then the four-byte CRC.
        buffer.writeByte(timing);
        buffer.writeInt(crc);
    }
}

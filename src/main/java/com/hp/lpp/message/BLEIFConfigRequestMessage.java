package com.hp.lpp.message;

import com.hp.lpp.util.HPLPPByteBuffer;

/** Layout: [0x01 IF_CONFIG_REQ][ackPeriod:1]. */
public class BLEIFConfigRequestMessage extends RequestMessage<BLEIFConfigResponseMessage> {

    /**
     * Packets the host takes before it acks; 0 asks for no acks.
     */
    private byte ackPeriod;

    public BLEIFConfigRequestMessage() {
        super(CommandCode.IF_CONFIG_REQ);
    }

    public void setAckPeriod(byte ackPeriod) {
        this.ackPeriod = ackPeriod;
    }

    @Override
    public void serializeMessage(HPLPPByteBuffer buffer) {
        super.serializeMessage(buffer);
        buffer.writeByte(ackPeriod);
    }
}

package com.hp.lpp.message;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.util.HPLPPByteBuffer;

/** Layout: [0x81 IF_CONFIG_RSP][error:1][upstreamAckPeriod:1][mtu:2]. */
public class BLEIFConfigResponseMessage extends BaseMessage {

    /**
     * The host acks every this many received packets; 0 means never.
     */
    private byte upstreamAckPeriod;

    /**
     * Largest BLE packet, sequence byte included, that the target takes.
     */
    private short mtu;

    public BLEIFConfigResponseMessage() {
        super(CommandCode.IF_CONFIG_RSP);
    }

    @Override
    public void deserializeMessage(HPLPPByteBuffer payload) throws DeserializeParseException {
        super.deserializeMessage(payload);
        if (getErrorCode() != 0) {
            return;
        }
        upstreamAckPeriod = payload.readByte();
        mtu = payload.readShort();
    }

    public byte getUpstreamAckPeriod() {
        return upstreamAckPeriod;
    }

    public short getMtu() {
        return mtu;
    }
}

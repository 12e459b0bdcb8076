package com.hp.lpp.message;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.util.HPLPPByteBuffer;

/** Layout: [0x82 BTC_IF_CONFIG_RSP][error:1][hostMac:6][maxMessageSize:4]. */
public class BTCIFConfigResponseMessage extends BaseMessage {

    /**
     * The host's Bluetooth address as the target sees it, e.g. "A0:B1:C2:D3:E4:F5".
     */
    private String hostMac;

    /**
     * Largest message payload, in bytes, that the target takes.
     */
    private int maxMessageSize;

    public BTCIFConfigResponseMessage() {
        super(CommandCode.BTC_IF_CONFIG_RSP);
    }

    @Override
    public void deserializeMessage(HPLPPByteBuffer payload) throws DeserializeParseException {
        super.deserializeMessage(payload);
        if (getErrorCode() != 0) {
            return;
        }
        hostMac = payload.readMAC();
        maxMessageSize = payload.readInt();
    }

    public String getHostMac() {
        return hostMac;
    }

    public int getMaxMessageSize() {
        return maxMessageSize;
    }
}

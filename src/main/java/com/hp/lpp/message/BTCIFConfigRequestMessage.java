package com.hp.lpp.message;

/** Layout: [0x02 BTC_IF_CONFIG_REQ]; the code alone asks for the classic link's configuration. */
public class BTCIFConfigRequestMessage extends RequestMessage<BTCIFConfigResponseMessage> {

    public BTCIFConfigRequestMessage() {
        super(CommandCode.BTC_IF_CONFIG_REQ);
    }
}

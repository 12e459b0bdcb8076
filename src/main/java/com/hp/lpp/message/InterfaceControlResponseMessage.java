package com.hp.lpp.message;

/** Layout: [0x83 IF_CTRL_RSP][error:1]; the error code alone tells whether the switch was accepted. */
public class InterfaceControlResponseMessage extends BaseMessage {

    public InterfaceControlResponseMessage() {
        super(CommandCode.IF_CTRL_RSP);
    }
}

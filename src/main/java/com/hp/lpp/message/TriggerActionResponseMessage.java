package com.hp.lpp.message;

// Layout: code 0xC0, error.
public class TriggerActionResponseMessage extends BaseMessage {
    public TriggerActionResponseMessage() {
        super(CommandCode.TRIGGER_ACTION_RSP);
    }
}

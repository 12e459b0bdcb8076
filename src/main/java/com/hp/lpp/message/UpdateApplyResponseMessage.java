package com.hp.lpp.message;

// Layout: code 0xB1, error.
public class UpdateApplyResponseMessage extends BaseMessage {
    public UpdateApplyResponseMessage() {
        super(CommandCode.UPDATE_APPLY_RSP);
    }
}

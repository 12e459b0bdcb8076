package com.hp.lpp.message;

// Layout: code 0xA6, error (0x05 no such job, 0x0C not allowed).
public class DropJobResponseMessage extends BaseMessage {
    public DropJobResponseMessage() {
        super(CommandCode.DROP_JOB_RSP);
    }
}

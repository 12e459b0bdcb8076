/*
 * Asks the target to remove one stored job, identified by its two-byte id.
 */
package com.hp.lpp.message;

import com.hp.lpp.util.HPLPPByteBuffer;

// Layout: code 0x26, job id (2).
public class DropJobRequestMessage extends RequestMessage<DropJobResponseMessage> {
    private final short jobID;

    public DropJobRequestMessage(short jobID) {
        super(CommandCode.DROP_JOB_REQ);
        this.jobID = jobID;
    }

    @Override
    public void serializeMessage(HPLPPByteBuffer buffer) {
        // The base fields come first, so only the code byte precedes the id.
        super.serializeMessage(buffer);
        buffer.writeShort(jobID);
    }
}

/*
 * Decodes the reply to a print-start request; a successful reply carries the file handle that this
 * job's file writes name, then the job's id.
 */
package com.hp.lpp.message;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.util.HPLPPByteBuffer;

/** Layout: [0xA0 PRINT_START_RSP][error:1][fileHandle:1][jobID:2]. */
public class PrintStartResponseMessage extends BaseMessage {

    /**
     * The handle that the file writes of this job name.
     */
    private byte fileHandle;

    private short jobID;

    public PrintStartResponseMessage() {
        super(CommandCode.PRINT_START_RSP);
    }

    @Override
    public void deserializeMessage(HPLPPByteBuffer payload) throws DeserializeParseException {
        super.deserializeMessage(payload);
        // On an error reply nothing more is read, so getFileHandle and getJobID both return 0.
        if (getErrorCode() != 0) {
            return;
        }
        // Read in layout order: the one-byte handle, then the two-byte job id.
        fileHandle = payload.readByte();
        jobID = payload.readShort();
    }

    public byte getFileHandle() {
        return fileHandle;
    }

    public short getJobID() {
        return jobID;
    }
}

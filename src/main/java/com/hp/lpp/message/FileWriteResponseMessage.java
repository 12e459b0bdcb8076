package com.hp.lpp.message;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.util.HPLPPByteBuffer;

/** Layout: [0xA1 FILE_WRITE_RSP][error:1][fileHandle:1][status:1][receivedLength:4][totalLength:4]. */
public class FileWriteResponseMessage extends BaseMessage {

    private byte fileHandle;

    /**
     * 1 = send the next packet, 2 = file complete, 3 = paused, anything else = failed.
     */
    private byte status;

    /**
     * All bytes of the file the target has received so far.
     */
    private int receivedLength;

    /**
     * The file's full length as announced when the transfer started.
     */
    private int totalLength;

    public FileWriteResponseMessage() {
        super(CommandCode.FILE_WRITE_RSP);
    }

    @Override
    public void deserializeMessage(HPLPPByteBuffer payload) throws DeserializeParseException {
        super.deserializeMessage(payload);
        if (getErrorCode() != 0) {
            return;
        }
        fileHandle = payload.readByte();
        status = payload.readByte();
        receivedLength = payload.readInt();
        totalLength = payload.readInt();
    }

    public byte getFileHandle() {
        return fileHandle;
    }

    public byte getStatus() {
        return status;
    }

    public int getReceivedLength() {
        return receivedLength;
    }

    public int getTotalLength() {
        return totalLength;
    }
}

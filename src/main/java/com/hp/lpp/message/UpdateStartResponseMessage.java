package com.hp.lpp.message;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.util.HPLPPByteBuffer;

// Layout: code 0xB0, error, file handle (1), offset (4).
public class UpdateStartResponseMessage extends BaseMessage {
    private byte fileHandle;
    private int offset;

    public UpdateStartResponseMessage() {
        super(CommandCode.UPDATE_START_RSP);
    }

    @Override
    public void deserializeMessage(HPLPPByteBuffer payload) throws DeserializeParseException {
        super.deserializeMessage(payload);
        if (getErrorCode() != 0) {
            return;
        }
        fileHandle = payload.readByte();
        offset = payload.readInt();
    }

    /**
     * @return the handle the image is written to
     */
    public byte getFileHandle() {
        return fileHandle;
    }

    /**
     * @return where writing starts: the bytes the target already holds of this image
     */
    public int getOffset() {
        return offset;
    }
}

package com.hp.lpp.message;

import com.hp.lpp.message.model.UpdateTypeIdentifier;
import com.hp.lpp.util.HPLPPByteBuffer;

// Layout: code 0x30, UpdateTypeIdentifier (1), image length (4), UID length (1), UID (the image's SHA-256).
public class UpdateStartRequestMessage extends RequestMessage<UpdateStartResponseMessage> {
    private byte updateType = UpdateTypeIdentifier.FOREGROUND.getValue();
    private int updateLength;
    private byte[] updateUID = new byte[0];

    public UpdateStartRequestMessage() {
        super(CommandCode.UPDATE_START_REQ);
    }

    /**
     * FOREGROUND unless set.
     */
    public void setUpdateType(byte updateType) {
        this.updateType = updateType;
    }

    public void setUpdateLength(int updateLength) {
        this.updateLength = updateLength;
    }

    /**
     * Identifies the image, so the target can resume an earlier transfer of it.
     */
    public void setUpdateUID(byte[] updateUID) {
        this.updateUID = updateUID.clone();
    }

    @Override
    public void serializeMessage(HPLPPByteBuffer buffer) {
        super.serializeMessage(buffer);
        buffer.writeByte(updateType);
        buffer.writeInt(updateLength);
        buffer.writeByte((byte) updateUID.length);
        buffer.writeByteArray(updateUID);
    }
}

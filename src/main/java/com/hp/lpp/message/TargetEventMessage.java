package com.hp.lpp.message;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.util.HPLPPByteBuffer;

/** Layout: [0x7F TARGET_EVENT][eventCode:1][eventInfo: the rest of the payload, 0 or more bytes]; sent unasked, so it has no error code. */
public class TargetEventMessage extends BaseMessage {

    private byte eventCode;

    /**
     * The bytes after the event code, or null when the event carries none.
     */
    private byte[] eventInfo;

    public TargetEventMessage() {
        super(CommandCode.TARGET_EVENT);
    }

    @Override
    public void deserializeMessage(HPLPPByteBuffer payload) throws DeserializeParseException {
        super.deserializeMessage(payload);
        eventCode = payload.readByte();
        eventInfo = payload.hasRemaining() ? payload.copyRemainingData() : null;
    }

    public byte getEventCode() {
        return eventCode;
    }

    public byte[] getEventInfo() {
        return eventInfo;
    }
}

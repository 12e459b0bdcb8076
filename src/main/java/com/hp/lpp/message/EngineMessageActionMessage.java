package com.hp.lpp.message;

import com.hp.lpp.util.HPLPPByteBuffer;

/** Layout: [0x41 ENGINE_MESSAGE_ACTION_REQ][appResponseCode:4][buttonID:4]. */
public class EngineMessageActionMessage extends RequestMessage<EngineMessageActionResponse> {

    /**
     * The engine message being answered, as its ENGINE_MESSAGE target event reported it.
     */
    private final int appResponseCode;

    /**
     * The button the user chose for that message.
     */
    private final int buttonID;

    public EngineMessageActionMessage(int appResponseCode, int buttonID) {
        super(CommandCode.ENGINE_MESSAGE_ACTION_REQ);
        this.appResponseCode = appResponseCode;
        this.buttonID = buttonID;
    }

    @Override
    public void serializeMessage(HPLPPByteBuffer buffer) {
        super.serializeMessage(buffer);
        buffer.writeInt(appResponseCode);
        buffer.writeInt(buttonID);
    }
}

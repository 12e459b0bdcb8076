/*
 * Has no fields of its own; BaseMessage reads the code and error.
 */
package com.hp.lpp.message;

/** Layout: [0xC1 ENGINE_MESSAGE_ACTION_RSP][error:1]. */
public class EngineMessageActionResponse extends BaseMessage {

    public EngineMessageActionResponse() {
        super(CommandCode.ENGINE_MESSAGE_ACTION_RSP);
    }
}

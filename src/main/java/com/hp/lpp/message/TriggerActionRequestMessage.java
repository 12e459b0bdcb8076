/*
 * Asks the device to perform one trigger action, named by its two-byte code; the reply is a
 * TriggerActionResponseMessage.
 */
package com.hp.lpp.message;

import com.hp.lpp.util.HPLPPByteBuffer;

// Layout: code 0x40, TriggerActionIdentifier code (2).
public class TriggerActionRequestMessage extends RequestMessage<TriggerActionResponseMessage> {
    private final short action;

    public TriggerActionRequestMessage(short action) {
        super(CommandCode.TRIGGER_ACTION_REQ);
        this.action = action;
    }

    @Override
    public void serializeMessage(HPLPPByteBuffer buffer) {
        super.serializeMessage(buffer);
        // Comes after super's output so the action code follows the command code.
        buffer.writeShort(action);
    }
}

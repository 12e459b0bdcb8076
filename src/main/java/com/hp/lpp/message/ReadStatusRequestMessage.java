package com.hp.lpp.message;

import com.hp.lpp.message.model.StatusFields;
import com.hp.lpp.util.HPLPPByteBuffer;

import java.util.LinkedHashSet;
import java.util.Set;

// Layout: code 0x10, count, StatusFields id x count.
public class ReadStatusRequestMessage extends RequestMessage<ReadStatusResponseMessage> {
    private final Set<Byte> fields = new LinkedHashSet<>();

    public ReadStatusRequestMessage() {
        super(CommandCode.READ_STATUS_REQ);
    }

    /**
     * Asks for the field once; null (an unknown id) and repeats are left out.
     */
    public void addAttribute(StatusFields field) {
        if (field != null) {
            fields.add(field.getValue());
        }
    }

    @Override
    public void serializeMessage(HPLPPByteBuffer buffer) {
        super.serializeMessage(buffer);
        FieldList.writeIds(buffer, fields);
    }
}

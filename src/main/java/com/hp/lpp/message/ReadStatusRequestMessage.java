package com.hp.lpp.message;

import com.hp.lpp.message.model.StatusFields;
import com.hp.lpp.util.HPLPPByteBuffer;

import java.util.ArrayList;
import java.util.List;

// Layout: code 0x10, count, StatusFields id x count.
public class ReadStatusRequestMessage extends RequestMessage<ReadStatusResponseMessage> {
    private final List<Byte> fields = new ArrayList<>();

    public ReadStatusRequestMessage() {
        super(CommandCode.READ_STATUS_REQ);
    }

    /**
     * Asks for the field once; null (an unknown id) and repeats are left out.
     */
    public void addAttribute(StatusFields field) {
        if (field != null && !fields.contains(field.getValue())) {
            fields.add(field.getValue());
        }
    }

    @Override
    public void serializeMessage(HPLPPByteBuffer buffer) {
        super.serializeMessage(buffer);
        FieldList.writeIds(buffer, fields);
    }
}

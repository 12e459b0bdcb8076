/*
 * Writes one system attribute as a single id, length and UTF-8 value field, with no count byte,
 * unlike the config and job-property writes.
 */
package com.hp.lpp.message;

import com.hp.lpp.message.model.SystemAttribute;
import com.hp.lpp.util.HPLPPByteBuffer;

// Layout: code 0x12, SystemAttributeFields id, length, UTF-8 value.
public class WriteSystemAttributeRequestMessage extends RequestMessage<WriteSystemAttributeResponseMessage> {
    private final SystemAttribute attribute;

    public WriteSystemAttributeRequestMessage(SystemAttribute attribute) {
        super(CommandCode.WRITE_SYS_ATTR_REQ);
        this.attribute = attribute;
    }

    @Override
    public void serializeMessage(HPLPPByteBuffer buffer) {
        super.serializeMessage(buffer);
        // Passes the attribute's id and its value; per the layout, the length precedes the UTF-8
        // bytes.
        FieldList.writeValue(buffer, attribute.getAttribute().getValue(), attribute.getValue());
    }
}

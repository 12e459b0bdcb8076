package com.hp.lpp.message;

import com.hp.lpp.message.model.SystemAttributeFields;
import com.hp.lpp.util.HPLPPByteBuffer;

import java.util.LinkedHashSet;
import java.util.Set;

// Layout: code 0x11, count, SystemAttributeFields id x count.
public class ReadSystemAttributeRequestMessage extends RequestMessage<ReadSystemAttributeResponseMessage> {
    private final Set<Byte> attributes = new LinkedHashSet<>();

    public ReadSystemAttributeRequestMessage() {
        super(CommandCode.READ_SYS_ATTR_REQ);
    }

    /**
     * Asks for the attribute once; null (an unknown id) and repeats are left out.
     */
    public void addAttribute(SystemAttributeFields attribute) {
        if (attribute != null) {
            attributes.add(attribute.getValue());
        }
    }

    @Override
    public void serializeMessage(HPLPPByteBuffer buffer) {
        super.serializeMessage(buffer);
        FieldList.writeIds(buffer, attributes);
    }
}

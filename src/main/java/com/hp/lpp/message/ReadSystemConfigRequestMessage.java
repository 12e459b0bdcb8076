package com.hp.lpp.message;

import com.hp.lpp.message.model.SystemConfigAttribute;
import com.hp.lpp.util.HPLPPByteBuffer;

import java.util.LinkedHashSet;
import java.util.Set;

// Layout: code 0x13, count, SystemConfigAttribute id x count.
public class ReadSystemConfigRequestMessage extends RequestMessage<ReadSystemConfigResponseMessage> {
    private final Set<Byte> attributes = new LinkedHashSet<>();

    public ReadSystemConfigRequestMessage() {
        super(CommandCode.READ_SYS_CONFIG_REQ);
    }

    /**
     * Asks for the attribute once; null (an unknown id) and repeats are left out.
     */
    public void addAttribute(SystemConfigAttribute attribute) {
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

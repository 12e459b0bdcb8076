/*
 * Serializes a SystemConfig into a write-system-config request: a count byte, then one numeric
 * field for each attribute that has a value. Fields follow the order of
 * SystemConfigAttribute.values(), and each is written at its attribute's size. Attributes left
 * null are not sent, so a config with nothing set sends a count of 0.
 */
package com.hp.lpp.message;

import com.hp.lpp.message.model.SystemConfig;
import com.hp.lpp.message.model.SystemConfigAttribute;
import com.hp.lpp.util.HPLPPByteBuffer;

import java.util.ArrayList;
import java.util.List;

// Layout: code 0x14, count, (SystemConfigAttribute id, length = its size, big-endian number) x count, for the attributes set.
public class WriteSystemConfigRequestMessage extends RequestMessage<WriteSystemConfigurationResponseMessage> {
    /**
     * Held by reference, so values set on it before serializeMessage runs are sent.
     */
    private final SystemConfig config;

    public WriteSystemConfigRequestMessage(SystemConfig config) {
        super(CommandCode.WRITE_SYS_CONFIG_REQ);
        this.config = config;
    }

    @Override
    public void serializeMessage(HPLPPByteBuffer buffer) {
        super.serializeMessage(buffer);
        // Gathered first since the count byte goes before the fields.
        List<SystemConfigAttribute> set = new ArrayList<>();
        for (SystemConfigAttribute attribute : SystemConfigAttribute.values()) {
            if (config.getValue(attribute) != null) {
                set.add(attribute);
            }
        }
        buffer.writeByte((byte) set.size());
        for (SystemConfigAttribute attribute : set) {
            // An attribute of size 1 set to 30 goes out as its id, length 1, then the byte 30.
            FieldList.writeNumber(buffer, attribute.getValue(), config.getValue(attribute), attribute.getSize());
        }
    }
}

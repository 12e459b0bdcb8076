package com.hp.lpp.message.model;

import java.nio.charset.StandardCharsets;

/**
 * One system attribute and the text to write to it, such as the custom name. The text goes on the
 * wire as UTF-8, at most 255 bytes.
 */
public class SystemAttribute {
    private final SystemAttributeFields attribute;
    private final byte[] value;

    public SystemAttribute(SystemAttributeFields attribute, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 255) {
            throw new IllegalArgumentException("Attribute value longer than 255 bytes");
        }
        this.attribute = attribute;
        this.value = bytes;
    }

    public SystemAttributeFields getAttribute() {
        return attribute;
    }

    public byte[] getValue() {
        return value.clone();
    }
}

package com.hp.lpp.message.model;

/**
 * The system attributes of a device, by wire id. The Bluetooth address is six bytes, the device
 * id, custom name and versions are UTF-8 text, the models and the feature set version are
 * big-endian numbers.
 */
public enum SystemAttributeFields {
    BLUETOOTH_MAC_ADDRESS((byte) 0x01),
    DEVICE_ID((byte) 0x02),
    CUSTOM_NAME((byte) 0x03),
    DEVICE_SUB_MODEL((byte) 0x04),
    DEVICE_SUPER_MODEL((byte) 0x05),
    FEATURE_SET_VERSION((byte) 0x06),
    HARDWARE_VERSION((byte) 0x07),
    SOFTWARE_VERSION((byte) 0x08);

    private final byte value;

    SystemAttributeFields(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * @return the attribute with that wire id, or null if there is none
     */
    public static SystemAttributeFields valueOf(byte value) {
        for (SystemAttributeFields field : values()) {
            if (field.value == value) {
                return field;
            }
        }
        return null;
    }
}

package com.hp.lpp.message.model;

/**
 * The status fields a read status request can ask for, by wire id. Values come back as
 * big-endian numbers: battery status, battery level (%), print status, print progress (%), supply
 * level (%), supply type and number of hosts in one byte; system flags (bits) and current job (job
 * id) in two.
 */
public enum StatusFields {
    BATTERY_STATUS((byte) 0x01),
    BATTERY_LEVEL((byte) 0x02),
    SYSTEM_FLAGS((byte) 0x03),
    CURRENT_JOB((byte) 0x04),
    PRINT_STATUS((byte) 0x05),
    PRINT_PROGRESS((byte) 0x06),
    SUPPLY_LEVEL((byte) 0x07),
    SUPPLY_TYPE((byte) 0x08),
    NUMBER_OF_HOSTS((byte) 0x09);

    private final byte value;

    StatusFields(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * @return the field with that wire id, or null if there is none
     */
    public static StatusFields valueOf(byte value) {
        for (StatusFields field : values()) {
            if (field.value == value) {
                return field;
            }
        }
        return null;
    }
}

package com.hp.lpp.message.model;

/**
 * The settings of a device, by wire id, each written as a big-endian number of getSize() bytes:
 * timers in minutes, levels, the most hosts allowed at once (0 = no limit), pause printing (0 or
 * 1) and the user colour as 0xRRGGBB.
 */
public enum SystemConfigAttribute {
    SLEEP_TIMER((byte) 0x01, 2),
    OFF_TIMER((byte) 0x02, 2),
    VOLUME_LEVEL((byte) 0x03, 1),
    HAPTIC_LEVEL((byte) 0x04, 1),
    HOSTS_THRESHOLD((byte) 0x05, 1),
    PAUSE_PRINTING((byte) 0x06, 1),
    USER_COLOR((byte) 0x07, 4);

    private final byte value;
    private final int size;

    SystemConfigAttribute(byte value, int size) {
        this.value = value;
        this.size = size;
    }

    public byte getValue() {
        return value;
    }

    /**
     * Bytes the value takes when written.
     */
    public int getSize() {
        return size;
    }

    /**
     * @return the attribute with that wire id, or null if there is none
     */
    public static SystemConfigAttribute valueOf(byte value) {
        for (SystemConfigAttribute attribute : values()) {
            if (attribute.value == value) {
                return attribute;
            }
        }
        return null;
    }
}

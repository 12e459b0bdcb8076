package com.hp.lpp.message.model;

/**
 * When a transferred firmware image is applied.
 */
public enum UpdateTimingIdentifier {
    IMMEDIATE((byte) 0x01),
    NEXT_POWER_CYCLE((byte) 0x02);

    private final byte value;

    UpdateTimingIdentifier(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * @return the timing for the code, or null if it is unknown
     */
    public static UpdateTimingIdentifier valueOf(byte value) {
        for (UpdateTimingIdentifier identifier : values()) {
            if (identifier.value == value) {
                return identifier;
            }
        }
        return null;
    }
}

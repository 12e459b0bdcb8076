package com.hp.lpp.message.model;

/**
 * How a firmware image is transferred: FOREGROUND holds the device for the transfer, BACKGROUND
 * lets prints pause and resume it.
 */
public enum UpdateTypeIdentifier {
    FOREGROUND((byte) 0x01),
    BACKGROUND((byte) 0x02);

    private final byte value;

    UpdateTypeIdentifier(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * @return the type for the code, or null if it is unknown
     */
    public static UpdateTypeIdentifier valueOf(byte value) {
        for (UpdateTypeIdentifier identifier : values()) {
            if (identifier.value == value) {
                return identifier;
            }
        }
        return null;
    }
}

package com.hp.lpp.message.model;

/**
 * Actions a device engine can be asked to perform, by their two-byte code.
 */
public enum TriggerActionIdentifier {
    /** Blink or beep so the user can find the device. */
    IDENTIFY((short) 0x0001),
    CANCEL_PRINT((short) 0x0002),
    CLEAN_PEN((short) 0x0003),
    FACTORY_RESET((short) 0x0004);

    private final short value;

    TriggerActionIdentifier(short value) {
        this.value = value;
    }

    public short getValue() {
        return value;
    }

    /**
     * @return the action for the code, or null if it is unknown
     */
    public static TriggerActionIdentifier valueOf(short value) {
        for (TriggerActionIdentifier identifier : values()) {
            if (identifier.value == value) {
                return identifier;
            }
        }
        return null;
    }
}

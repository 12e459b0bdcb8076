package com.hp.lpp.message.model;

/**
 * The event codes a target sends on its own (see TargetEvent for each one's payload).
 */
public enum TargetEventIdentifier {
    INVALID_TIME((byte) 0x01),
    SECURITY_MODE_CHANGED((byte) 0x02),
    PRINT_TIMEOUT((byte) 0x03),
    PRINT_STATUS_CHANGED((byte) 0x04),
    BATTERY_LEVEL_WARNING((byte) 0x05),
    PRINT_PROGRESS_CHANGED((byte) 0x06),
    CONNECTION_SLOT_FREE((byte) 0x07),
    SUPPLY_LEVEL_WARNING((byte) 0x08),
    JOB_COMPLETE((byte) 0x09),
    JOB_COPY_COMPLETE((byte) 0x0A),
    JOB_ADDED((byte) 0x0B),
    ENGINE_MESSAGE((byte) 0x0C),
    VIRTUAL_REPORT_READY((byte) 0x0D);

    private final byte value;

    TargetEventIdentifier(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * @return the identifier for the event code, or null if it is unknown
     */
    public static TargetEventIdentifier valueOf(byte value) {
        for (TargetEventIdentifier identifier : values()) {
            if (identifier.value == value) {
                return identifier;
            }
        }
        return null;
    }
}

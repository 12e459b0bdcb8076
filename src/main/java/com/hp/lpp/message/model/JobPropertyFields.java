package com.hp.lpp.message.model;

/**
 * The properties of a print job, by wire id, each written as a big-endian number of getSize()
 * bytes: copies, timestamp (epoch seconds), colour (0xRRGGBB), direction, loop mode, loops and
 * intensity.
 */
public enum JobPropertyFields {
    NUM_COPIES((byte) 0x01, 1),
    TIMESTAMP((byte) 0x02, 4),
    RGB_COLOR((byte) 0x03, 4),
    JOB_DIRECTION((byte) 0x04, 1),
    LOOP_MODE((byte) 0x05, 1),
    LOOPS((byte) 0x06, 1),
    INTENSITY((byte) 0x07, 1);

    private final byte value;
    private final int size;

    JobPropertyFields(byte value, int size) {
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
     * @return the field with that wire id, or null if there is none
     */
    public static JobPropertyFields valueOf(byte value) {
        for (JobPropertyFields field : values()) {
            if (field.value == value) {
                return field;
            }
        }
        return null;
    }
}

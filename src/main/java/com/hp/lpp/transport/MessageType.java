package com.hp.lpp.transport;

/**
 * The type byte of a classic frame, naming the width in bytes of its size field.
 */
public enum MessageType {
    BYTE((byte) 1),
    SHORT((byte) 2),
    INT((byte) 4);

    private final byte value;

    MessageType(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}

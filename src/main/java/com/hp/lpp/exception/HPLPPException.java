package com.hp.lpp.exception;

/**
 * A library error. Errors reported by the target carry the target's error code; others have 0.
 */
public class HPLPPException extends Exception {
    private final byte errorCode;

    public HPLPPException(String message) {
        this(message, (byte) 0);
    }

    public HPLPPException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = 0;
    }

    public HPLPPException(String message, byte errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public byte getErrorCode() {
        return errorCode;
    }
}

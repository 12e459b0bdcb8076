package com.hp.lpp.exception;

/**
 * Received bytes do not form a known, complete message.
 */
public class DeserializeParseException extends HPLPPException {
    public DeserializeParseException(String message) {
        super(message);
    }
}

/*
 * Reply to a job-property write, carrying nothing past its error byte.
 */
package com.hp.lpp.message;

// Layout: code 0xA3, error.
public class WriteJobPropertyResponseMessage extends BaseMessage {
    public WriteJobPropertyResponseMessage() {
        super(CommandCode.WRITE_JOB_PROPERTY_RSP);
    }
}

/*
 * Reply to a system-attribute write, carrying nothing beyond its error byte.
 */
package com.hp.lpp.message;

// Layout: code 0x92, error.
public class WriteSystemAttributeResponseMessage extends BaseMessage {
    public WriteSystemAttributeResponseMessage() {
        super(CommandCode.WRITE_SYS_ATTR_RSP);
    }
}

/*
 * Reply to a system-config write, carrying nothing beyond its error byte.
 */
package com.hp.lpp.message;

// Layout: code 0x94, error.
public class WriteSystemConfigurationResponseMessage extends BaseMessage {
    public WriteSystemConfigurationResponseMessage() {
        super(CommandCode.WRITE_SYS_CONFIG_RSP);
    }
}

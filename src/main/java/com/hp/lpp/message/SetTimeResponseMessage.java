/*
 * Reply to a set-time request, carrying nothing past its error byte.
 */
package com.hp.lpp.message;

/** Layout: [0x96 SET_TIME_RSP][error:1]. */
public class SetTimeResponseMessage extends BaseMessage {

    public SetTimeResponseMessage() {
        super(CommandCode.SET_TIME_RSP);
    }
}

package com.hp.lpp.message;

import com.hp.lpp.util.HPLPPByteBuffer;

/** Layout: [0x16 SET_TIME_REQ][epochMillis:8][zoneOffsetSeconds:4 signed]. */
public class SetTimeRequestMessage extends RequestMessage<SetTimeResponseMessage> {

    /**
     * The current time in milliseconds since 1970-01-01 UTC.
     */
    private final long epochMillis;

    /**
     * The local zone's offset from UTC, daylight saving included; negative west of Greenwich.
     */
    private final int zoneOffsetSeconds;

    public SetTimeRequestMessage(long epochMillis, int zoneOffsetSeconds) {
        super(CommandCode.SET_TIME_REQ);
        this.epochMillis = epochMillis;
        this.zoneOffsetSeconds = zoneOffsetSeconds;
    }

    @Override
    public void serializeMessage(HPLPPByteBuffer buffer) {
        super.serializeMessage(buffer);
        buffer.writeLong(epochMillis);
        buffer.writeInt(zoneOffsetSeconds);
    }
}

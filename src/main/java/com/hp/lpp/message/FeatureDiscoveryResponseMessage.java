package com.hp.lpp.message;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.message.model.FeatureTable;
import com.hp.lpp.util.HPLPPByteBuffer;

// Layout: code 0x95, error, file handle (1), FeatureTable.Format (1).
public class FeatureDiscoveryResponseMessage extends BaseMessage {
    private byte fileHandle;
    private FeatureTable.Format discoveryFormat;

    public FeatureDiscoveryResponseMessage() {
        super(CommandCode.FEATURE_DISCOVERY_RSP);
    }

    @Override
    public void deserializeMessage(HPLPPByteBuffer payload) throws DeserializeParseException {
        super.deserializeMessage(payload);
        if (getErrorCode() != 0) {
            return;
        }
        fileHandle = payload.readByte();
        discoveryFormat = FeatureTable.Format.fromValue(payload.readByte());
    }

    /**
     * @return the handle to read the feature table file from
     */
    public byte getFileHandle() {
        return fileHandle;
    }

    /**
     * @return the table's format, or null for one this library does not know
     */
    public FeatureTable.Format getDiscoveryFormat() {
        return discoveryFormat;
    }
}

package com.hp.lpp.message;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.util.HPLPPByteBuffer;

/** Layout: [0xA2 FILE_READ_RSP][error:1][more:1 (1 = more chunks follow)][length:2 unsigned][data:length]; the whole reply must fit the host's receive buffer (BLE 2413, BTC 5000 bytes). */
public class FileReadResponseMessage extends BaseMessage {

    /**
     * This chunk of the file, or null when the target had no data to give.
     */
    private byte[] data;

    /**
     * Whether the file has bytes left after this chunk.
     */
    private boolean remaining;

    public FileReadResponseMessage() {
        super(CommandCode.FILE_READ_RSP);
    }

    @Override
    public void deserializeMessage(HPLPPByteBuffer payload) throws DeserializeParseException {
        super.deserializeMessage(payload);
        if (getErrorCode() != 0) {
            return;
        }
        remaining = payload.readByte() != 0;
        int length = payload.readShortAsInt();
        if (length > payload.remaining()) {
            throw new DeserializeParseException("File read chunk of " + length + " bytes but only "
                    + payload.remaining() + " received");
        }
        data = length == 0 ? null : payload.readByteArray(length);
    }

    public byte[] getData() {
        return data;
    }

    public boolean hasRemaining() {
        return remaining;
    }
}

package com.hp.lpp.message;

import com.hp.lpp.util.HPLPPByteBuffer;

/** Layout: [0x20 PRINT_START_REQ][fileLength:4]. */
public class PrintStartRequestMessage extends RequestMessage<PrintStartResponseMessage> {

    /**
     * Bytes of the image file that the following file writes will carry.
     */
    private int fileLength;

    public PrintStartRequestMessage() {
        super(CommandCode.PRINT_START_REQ);
    }

    public void setFileLength(int fileLength) {
        this.fileLength = fileLength;
    }

    @Override
    public void serializeMessage(HPLPPByteBuffer buffer) {
        super.serializeMessage(buffer);
        buffer.writeInt(fileLength);
    }
}

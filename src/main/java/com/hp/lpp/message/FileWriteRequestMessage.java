package com.hp.lpp.message;

import com.hp.lpp.util.HPLPPByteBuffer;

/** Layout: [0x21 FILE_WRITE_REQ][fileHandle:1][offset:4][length:4][data:length]; length 0 asks the target to pause the transfer. */
public class FileWriteRequestMessage extends RequestMessage<FileWriteResponseMessage> {

    /**
     * Code, file handle, offset and length: the bytes ahead of the data.
     */
    private static final int HEADER_BYTE_SIZE = 1 + 1 + 4 + 4;

    private byte fileHandle;

    /**
     * Where in the file the data goes.
     */
    private int offset;

    /**
     * No data, as when setFileData is never called, makes this the pause request.
     */
    private byte[] fileData = new byte[0];

    public FileWriteRequestMessage() {
        super(CommandCode.FILE_WRITE_REQ);
    }

    public void setFileHandle(byte fileHandle) {
        this.fileHandle = fileHandle;
    }

    /**
     * Copies the bytes of data from offset on, at most maxLength of them, as the packet written at
     * that offset of the file.
     */
    public void setFileData(byte[] data, int offset, int maxLength) {
        int length = Math.max(0, Math.min(maxLength, data.length - offset));
        this.offset = offset;
        this.fileData = new byte[length];
        System.arraycopy(data, offset, fileData, 0, length);
    }

    /**
     * Bytes of the serialized request before the file data, so a packet of
     * (max message size - header) bytes fills one message.
     */
    public int getHeaderByteSize() {
        return HEADER_BYTE_SIZE;
    }

    @Override
    public void serializeMessage(HPLPPByteBuffer buffer) {
        super.serializeMessage(buffer);
        buffer.writeByte(fileHandle);
        buffer.writeInt(offset);
        buffer.writeInt(fileData.length);
        buffer.writeByteArray(fileData);
    }
}

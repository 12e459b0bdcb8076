/*
 * Carries only a file handle. Repeating the request with the same handle reads the file chunk by
 * chunk while the reply says more chunks follow.
 */
package com.hp.lpp.message;

import com.hp.lpp.util.HPLPPByteBuffer;

/** Layout: [0x22 FILE_READ_REQ][fileHandle:1]; each request reads the file's next chunk. */
public class FileReadRequestMessage extends RequestMessage<FileReadResponseMessage> {

    private final byte fileHandle;

    public FileReadRequestMessage(byte fileHandle) {
        super(CommandCode.FILE_READ_REQ);
        this.fileHandle = fileHandle;
    }

    @Override
    public void serializeMessage(HPLPPByteBuffer buffer) {
        // Writing the base fields first puts the handle at the payload's second byte.
        super.serializeMessage(buffer);
        buffer.writeByte(fileHandle);
    }
}

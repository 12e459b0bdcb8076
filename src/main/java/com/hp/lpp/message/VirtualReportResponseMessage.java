package com.hp.lpp.message;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.message.model.VirtualReport;
import com.hp.lpp.util.HPLPPByteBuffer;

// Layout: code 0xC2, error, file handle (1), VirtualReport.Format (1).
public class VirtualReportResponseMessage extends BaseMessage {
    private byte fileHandle;
    private VirtualReport.Format format;

    public VirtualReportResponseMessage() {
        super(CommandCode.VIRTUAL_REPORT_RSP);
    }

    @Override
    public void deserializeMessage(HPLPPByteBuffer payload) throws DeserializeParseException {
        super.deserializeMessage(payload);
        if (getErrorCode() != 0) {
            return;
        }
        fileHandle = payload.readByte();
        byte value = payload.readByte();
        format = VirtualReport.Format.fromValue(value);
        if (format == null) {
            // VirtualReport.createFromData can't switch on a null format.
            throw new DeserializeParseException("Unknown virtual report format " + value);
        }
    }

    /**
     * @return the handle to read the report file from
     */
    public byte getFileHandle() {
        return fileHandle;
    }

    /**
     * @return the report's format; null only on an error reply
     */
    public VirtualReport.Format getFormat() {
        return format;
    }
}

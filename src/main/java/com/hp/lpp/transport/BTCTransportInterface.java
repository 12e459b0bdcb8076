/*
 * Frames messages over a Bluetooth RFCOMM link, connecting either by device with the Serial Port
 * Profile UUID or through an already open socket. Sending serializes the payload after eight
 * reserved bytes, then writes a header backwards into that gap: three sync bytes, a type byte, and
 * the payload size in one, two or four bytes. Receiving goes through CommListener.onData, which
 * appends incoming bytes to receiveBuffer and repeatedly calls removeEnvelope. removeEnvelope
 * keeps partly read header fields in instance state between calls, so a frame may arrive split
 * across several reads. A disconnect clears that state and the buffer.
 */
package com.hp.lpp.transport;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.message.BaseMessage;
import com.hp.lpp.message.MessageFactory;
import com.hp.lpp.util.Bytes;
import com.hp.lpp.util.HPLPPByteBuffer;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.util.UUID;

public class BTCTransportInterface implements TransportInterface {
    private static final String LOG_TAG = BTCTransportInterface.class.getSimpleName();

    /**
     * Every frame starts with these three bytes in this order; removeEnvelope discards input until
     * it sees them.
     */
    private static final byte SYNC1_VAL = 0x48;
    private static final byte SYNC2_VAL = 0x50;
    private static final byte SYNC3_VAL = 0x2B;

    /**
     * Header lengths: three sync bytes, a type byte and a size field, which is 5 with a one-byte
     * size and 8 with a four-byte size.
     */
    private static final int MIN_ENVELOPE_SIZE = 5;
    private static final int MAX_ENVELOPE_SIZE = 8;

    /**
     * Fixed capacity of the receive buffer; a frame whose bytes cannot all fit is dropped in
     * onData.
     */
    private static final int RECEIVE_BUFF_SIZE = 5000;

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    /**
     * Payload capacity of each send buffer; setMaxTargetMessageSize changes it, but the receive
     * buffer stays fixed.
     */
    private int maxTargetMessageSize = RECEIVE_BUFF_SIZE;

    /**
     *  Transport interface layer specifics.
     */
    private Byte sync1;
    /**
     * Together with sync1, these hold the header fields read so far, where null means not yet
     * read, so parsing resumes after a header split across onData calls.
     */
    private Byte sync2;
    private Byte sync3;
    private Byte type;
    private Integer messageSize;

    /**
     * Accumulates received bytes across onData calls; unread bytes are compacted to the front
     * after each parse.
     */
    private HPLPPByteBuffer receiveBuffer = new HPLPPByteBuffer(RECEIVE_BUFF_SIZE);

    /**
     * The data layer of this transport interface.
     */
    private RfcommClient rfcommClient;

    /**
     * The listener that will be notified when something with the connection changes.
     */
    private TransportInterfaceListener transportInterfaceListener;

    private boolean ignoreDisconnectBroadcast = false;

    /**
     * The BluetoothDevice to connect to/is already connected to.
     */
    private BluetoothDevice bluetoothDevice;

    /**
     * Constructs a new instance of BTCTransportInterface.
     *
     * @param context An Android Context object.
     * @param bluetoothDevice The device to talk to.
     * @param transportInterfaceListener The listener which will be notified when something with the
     *                                   connection changes.
     */
    public BTCTransportInterface(Context context,
                                 BluetoothDevice bluetoothDevice,
                                 TransportInterfaceListener transportInterfaceListener) {
        this.transportInterfaceListener = transportInterfaceListener;
        this.bluetoothDevice = bluetoothDevice;

        createRfcommClient(bluetoothDevice);
    }

    public BTCTransportInterface(Context context,
                                 BluetoothSocket bluetoothSocket,
                                 TransportInterfaceListener transportInterfaceListener) {

        this.transportInterfaceListener = transportInterfaceListener;
        this.bluetoothDevice = bluetoothSocket.getRemoteDevice();

        createRfcommClient(bluetoothSocket);
    }

    private void createRfcommClient(BluetoothSocket bluetoothSocket) {
        rfcommClient = new RfcommClient(bluetoothSocket, new CommListener());
    }

    private void createRfcommClient(BluetoothDevice bluetoothDevice) {
        rfcommClient = new RfcommClient(bluetoothDevice, SPP_UUID, new CommListener(), false, true);
    }


    /**
     * Clearing all fields makes the next byte read a candidate for the first sync byte.
     */
    private void resetEnvelope() {
        sync1 = null;
        sync2 = null;
        sync3 = null;
        type = null;
        messageSize = null;
    }

    public void onError(Exception e) {
        transportInterfaceListener.onError(e);
    }

    @Override
    public ConnectedState getConnectedState() {
        if (rfcommClient != null) {
            switch (rfcommClient.getStatus()) {
                case INITIALIZING:
                case CONNECTING:
                case PAIRING:
                    return ConnectedState.CONNECTING;
                case CONNECTED:
                    return ConnectedState.CONNECTED;
                default:
                    return ConnectedState.DISCONNECTED;
            }
        }

        return ConnectedState.DISCONNECTED;
    }

    @Override
    public int getMaxEnvelopeSize() {
        return MAX_ENVELOPE_SIZE;
    }

    @Override
    public BaseMessage removeEnvelope(HPLPPByteBuffer byteBuffer) {
        // Each header field is read only if still null and bytes remain, so a call can stop
        // between fields and later continue.
        if (sync1 == null && byteBuffer.hasRemaining()) {
            sync1 = byteBuffer.readByte();
            // A wrong sync byte restarts the header search, and the recursion continues with the
            // next unread byte until input runs out or a match is found.
            if (sync1 != SYNC1_VAL) {
                resetEnvelope();
                return removeEnvelope(byteBuffer);
            }
        }
        if (sync2 == null && byteBuffer.hasRemaining()) {
            sync2 = byteBuffer.readByte();
            if (sync2 != SYNC2_VAL) {
                resetEnvelope();
                return removeEnvelope(byteBuffer);
            }
        }
        if (sync3 == null && byteBuffer.hasRemaining()) {
            sync3 = byteBuffer.readByte();
            if (sync3 != SYNC3_VAL) {
                resetEnvelope();
                return removeEnvelope(byteBuffer);
            }
        }
        if (type == null && byteBuffer.hasRemaining()) {
            type = byteBuffer.readByte();
        }
        // The size width follows the type byte: one byte for BYTE, four for INT, otherwise two;
        // each branch waits until enough bytes are buffered.
        if (messageSize == null && byteBuffer.hasRemaining() && type == MessageType.BYTE.getValue()) {
            messageSize = byteBuffer.readByteAsInt();
        } else if (messageSize == null && byteBuffer.remaining() >= 4 &&  type == MessageType.INT.getValue()) {
            messageSize = byteBuffer.readInt();
        } else if (messageSize == null && byteBuffer.remaining() >= 2) {
            messageSize = byteBuffer.readShortAsInt();
        }

        // Only a fully buffered payload is parsed; otherwise null is returned and the header stays
        // stored for the next call.
        if (messageSize != null && byteBuffer.remaining() >= messageSize) {
            // The slice shares the payload bytes, and moving the outer position past them leaves
            // the outer buffer at the next frame.
            HPLPPByteBuffer messageBuffer = byteBuffer.slice();
            byteBuffer.setPos(byteBuffer.getPosition() + messageSize);
            messageBuffer.limit(messageSize);
            // State is cleared before deserializing so a parse failure still leaves the parser
            // ready for the next frame.
            resetEnvelope();
            try {
                return MessageFactory.getMessage(messageBuffer);
            } catch (DeserializeParseException | BufferUnderflowException e) {
                // After a failed parse, null is returned, which ends the loop in onData for this
                // batch of data.
                transportInterfaceListener.onError(e);
            }
        }
        return null;
    }

    @Override
    public void sendMessage(BaseMessage message) {
        // The payload is written from offset 8 because its size, and so the header width, is only
        // known after serialization.
        HPLPPByteBuffer buffer = new HPLPPByteBuffer(maxTargetMessageSize + MAX_ENVELOPE_SIZE);
        buffer.setPos(MAX_ENVELOPE_SIZE);
        message.serializeMessage(buffer);

        int endPointer = buffer.getPosition();
        int messageSize = endPointer - MAX_ENVELOPE_SIZE;
        // Number of bytes to send, counted from the start of the buffer up to the end of the payload
        int sendLength = endPointer;

        // For a 300-byte payload the type is SHORT, the header starts at 2, and sendLength becomes
        // 308 minus 2, which is 306 bytes.
        MessageType type = determineType(messageSize);
        resetBufferPosition(buffer, type);

        buffer.writeByte(SYNC1_VAL);
        buffer.writeByte(SYNC2_VAL);
        buffer.writeByte(SYNC3_VAL);

        buffer.writeByte(type.getValue());
        if (type == MessageType.BYTE) {
            buffer.writeByte((byte) messageSize);
            // The BYTE header starts at offset 3, so three bytes in front of it are excluded from
            // the send; SHORT starts at 2 and INT at 0.
            sendLength -= 3;
        } else if (type == MessageType.SHORT) {
            buffer.writeShort((short)messageSize);
            sendLength -= 2;
        } else {
            buffer.writeInt(messageSize);
        }

        // Rewinds to the header start so the reader below takes the header and payload together.
        resetBufferPosition(buffer, type);

        buffer.getWithReader((bytes, offset, length) -> {
            // Logs at most 64 bytes; the whole frame is still written.
            if (length > 0x40) {
                Log.d(LOG_TAG, "TX: " + Bytes.toHex(
                    bytes,
                    offset,
                    0x40) + "[TRUNC]"
                );
            } else {
                Log.d(LOG_TAG, "TX: " + Bytes.toHex(
                    bytes,
                    offset,
                    length));
            }
            rfcommClient.writeEnsured(bytes, offset, length);
        }, sendLength);
    }

    @Override
    public void connect() {
        rfcommClient.connect();
    }

    @Override
    public void disconnect() {
        rfcommClient.disconnect();
    }

    @Override
    public boolean isConnected() {
        return (rfcommClient.getStatus() == RfcommClient.Status.CONNECTED);
    }

    @Override
    public void pairInterface(TransportInterface.TransportInterfacePairingListener transportInterfacePairingListener) {
        // Reports paired at once without doing any pairing work.
        transportInterfacePairingListener.onPaired();
    }

    @Override
    public void setMaxTargetMessageSize(int maxTargetMessageSize) {
        this.maxTargetMessageSize = maxTargetMessageSize;
    }

    private class CommListener implements  RfcommClient.RfcommListener {
        @Override
        public void onStatusChanged(RfcommClient client, RfcommClient.Status status) {
            // Connection changes are translated into ConnectedState; any other RfcommClient status
            // is not forwarded.
            if (rfcommClient != null && transportInterfaceListener != null) {
                if (status == RfcommClient.Status.CONNECTED) {
                    transportInterfaceListener.onStatusChanged(ConnectedState.CONNECTED);
                } else if (status == RfcommClient.Status.DISCONNECTED) {
                    // Drops any half-parsed frame so bytes from a new connection are not joined to
                    // an old header.
                    resetEnvelope();
                    receiveBuffer.clear();
                    transportInterfaceListener.onStatusChanged(ConnectedState.DISCONNECTED);
                } else if (status == RfcommClient.Status.CONNECTING) {
                    transportInterfaceListener.onStatusChanged(ConnectedState.CONNECTING);
                }
            }
        }

        @Override
        public void onData(RfcommClient client, byte[] data) throws IOException {
            Log.d(LOG_TAG, "RX: " + Bytes.toHex(data));
            try {
                // New data lands after the unread bytes that the last call compacted to the front;
                // flip then readies the buffer for parsing.
                receiveBuffer.writeByteArray(data);
                receiveBuffer.flip();
            } catch (BufferOverflowException e) {
                // A frame too big for the buffer is dropped whole with its half-read header; the
                // rest of it is skipped as junk until the next sync bytes.
                resetEnvelope();
                receiveBuffer.clear();
                onError(e);
                return;
            }
            // Every complete frame in the buffer is delivered in order until removeEnvelope
            // returns null.
            BaseMessage message = removeEnvelope(receiveBuffer);
            while (message != null) {
                if (transportInterfaceListener != null) {
                    transportInterfaceListener.onMessage(message);
                }
                message = removeEnvelope(receiveBuffer);
            }
            // Moves the unread bytes of an incomplete frame to the front, ready for the next
            // append.
            receiveBuffer.compact();
        }
    }

    /**
     * Places the header so it ends exactly at offset 8, where the payload starts: offset 3 for a
     * 5-byte header, 2 for 6 bytes, 0 for 8 bytes.
     */
    private void resetBufferPosition(HPLPPByteBuffer byteBuffer, MessageType type) {
        if (type == MessageType.BYTE) {
            byteBuffer.setPos(MAX_ENVELOPE_SIZE - MIN_ENVELOPE_SIZE);
        } else if (type == MessageType.SHORT) {
            byteBuffer.setPos(MAX_ENVELOPE_SIZE - 6);
        } else {
            byteBuffer.setPos(0);
        }
    }

    /**
     * Picks the narrowest size field: 200 >> 8 is 0, giving BYTE; 70000 >> 16 is 1, giving INT.
     */
    private MessageType determineType(int payloadSize) {
        if (payloadSize >> 8 == 0) {
            return MessageType.BYTE;
        } else if (payloadSize >> 16 == 0) {
            return MessageType.SHORT;
        }
        return MessageType.INT;
    }
}

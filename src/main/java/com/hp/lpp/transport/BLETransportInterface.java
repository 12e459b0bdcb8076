package com.hp.lpp.transport;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.message.BLEIFConfigRequestMessage;
import com.hp.lpp.message.BLEIFConfigResponseMessage;
import com.hp.lpp.message.BaseMessage;
import com.hp.lpp.message.MessageFactory;
import com.hp.lpp.util.HPLPPByteBuffer;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends each serialized message as packets of at most mtu bytes, each with a one-byte sequence
 * header, and reassembles incoming packets the same way.
 */
public class BLETransportInterface implements TransportInterface {

	private static final int RECEIVE_BUFF_SIZE = 2413;
	private static final String LOG_TAG = BLETransportInterface.class.getSimpleName();
	/**
	 * One header byte per packet: Byte.SIZE / 8 = 1.
	 */
	private static final int ENVELOPE_SIZE = Byte.SIZE/8;
	private static final byte ACK_BYTE = 0;
	private static final byte DOWNSTREAM_ACK = 0;
	Context context;
	BluetoothDevice device;
	HPLPPByteBuffer receiveBuffer;
	private int maxTargetMessageSize = RECEIVE_BUFF_SIZE;
	private byte ackPacketCounter;

	enum ConnectionState {
		DISCONNECTED,
		CONNECTING,  // connected to device, but not validated as LPP
		CONNECTED,	// connected to LPP
		CONFIGURED};	// finished ifconfig handshake - fully functional

	private ConnectionState connectionState;
	private byte previousSequence;

	// packets still waiting to be written
	List<byte[]> messageList;

	// BLE Update values
	private byte upstreamAck;
	private short mtu = 20;

	protected BLEcommClient bleComm;

	TransportInterfaceListener transportInterfaceListener;

	public BLETransportInterface(Context context, BluetoothDevice device,
			TransportInterfaceListener listener) {
		this.device = device;
		this.context = context;
		receiveBuffer = new HPLPPByteBuffer(RECEIVE_BUFF_SIZE);
		this.transportInterfaceListener = listener;
		connectionState = ConnectionState.DISCONNECTED;
		createBleCommClient();
	}

	@Override
	public ConnectedState getConnectedState() {
		switch(connectionState) {
				case CONNECTING:
					return ConnectedState.CONNECTING;
				case CONFIGURED:
					return ConnectedState.CONNECTED;
				case CONNECTED:
					// Stays CONNECTING until the ifconfig response moves the state to CONFIGURED.
					return ConnectedState.CONNECTING;  // supress showing connected until we get response from config message
				default:
					return ConnectedState.DISCONNECTED;
			}
		}

	@Override
	public BaseMessage removeEnvelope(HPLPPByteBuffer buffer) {
		BaseMessage message = null;
		try {
			message = MessageFactory.getMessage(buffer);
		} catch (DeserializeParseException | BufferUnderflowException exception) {
			//drop bad packet, send upstream that we had a packet error
			transportInterfaceListener.onError(exception);
		}
		// Null when the packet could not be parsed; the error has already gone to the listener.
		return message;
	}

	@Override
	public void sendMessage(BaseMessage message) {


		List<byte[]> messages = new ArrayList<>();

		HPLPPByteBuffer payloadBuffer = new HPLPPByteBuffer(maxTargetMessageSize);
		message.serializeMessage(payloadBuffer);
		payloadBuffer.flip();

		int envelopeCount = 1;
		// Payload Buffer will contain the entire payload here. Now split it into packets
		while(payloadBuffer.remaining() > 0) {
			int remaining = payloadBuffer.remaining();
			byte[] data;
			// The last packet is header plus the rest. Each full packet carries mtu - 1 payload
			// bytes, so with mtu 20 a 30-byte payload goes as 20 bytes (header 0x01) then 12 bytes
			// (header 0x82).
			if (remaining < mtu) {
				data = new byte[payloadBuffer.remaining()+ENVELOPE_SIZE];

				// add 0x80 when last element
				data[0] = (byte) ((envelopeCount) | 0x80);
			}
			else {
				data = new byte[mtu];
				data[0] = (byte)envelopeCount;
			}
			for (int i = 1; i < data.length; i++) {
				data[i] = payloadBuffer.readByte();
			}
			// first byte = number of envelope - starting with 1, last envelope add 0x80
			envelopeCount++;
			envelopeCount = (byte)envelopeCount;

			messages.add(data);
		}

		// Only one packet goes out per writeMessages call; the rest follow on write completion or
		// a device ACK. Packets of an earlier message still waiting go first, this message's after.
		if (messageList != null && !messageList.isEmpty()) {
			messageList.addAll(messages);
		} else {
			messageList = messages;
			writeMessages();
		}
	}

	@Override
	public void pairInterface(TransportInterfacePairingListener pairingListener) {
		bleComm.pair( pairingListener);
	}

	private void writeMessages() {
		if (!messageList.isEmpty()) {
			byte message[] = messageList.remove(0);
			bleComm.write(message);
			if (messageList.isEmpty()) {
				ackPacketCounter = 0;
			}
			else {
				ackPacketCounter++;
			}
		}
	}

	private void writeAck() {

		bleComm.write(new byte[]{ACK_BYTE});
	}

	private void createBleCommClient() {
		updateConnectionState(ConnectionState.DISCONNECTED);
		BluetoothCommListener listener = new BluetoothCommListener() {
			@Override
			public void onConnect() {
				updateConnectionState(ConnectionState.CONNECTED);
				// send ifconfig message
				BLEIFConfigRequestMessage msg = new BLEIFConfigRequestMessage();
				// The request asks for an ack period of 0.
				msg.setAckPeriod((byte)0);
				sendMessage(msg);
			}

			@Override
			public void onDisconnect() {
				updateConnectionState(ConnectionState.DISCONNECTED);
			}

			@Override
			public void onData(byte[] data) {
				if (data == null || data.length == 0) {
					return;
				}
				byte dataByte = data[0];
				// A first byte of 0 is an ACK from the device, never a data packet, because data
				// sequence numbers start at 1.
				if (dataByte == DOWNSTREAM_ACK) {
					Log.d(LOG_TAG, "RECEIVED ACK FROM DEVICE");
					ackPacketCounter = 0;
					writeMessages();
				}
				else {
					int currentSequence = previousSequence + 1;
					int incomingSequence = dataByte & 127; // 0111 1111
					// A packet whose sequence is not exactly previous + 1 drops the partial message,
					// so a packet with sequence 1 starts a new one and any other is ignored.
					if (currentSequence != incomingSequence) {
						receiveBuffer.clear();
						previousSequence = 0;
						currentSequence = 1;
					}
					if (currentSequence == incomingSequence) {
						byte sequence = (byte)incomingSequence;
						// A message that would overflow the buffer is dropped whole, and the
						// sequence restarts at 1.
						if (data.length - 1 > receiveBuffer.remaining()) {
							// message exceeds receive buffer, drop it
							Log.d(LOG_TAG, "Dropping oversized message");
							receiveBuffer.clear();
							previousSequence = 0;
							return;
						}
						receiveBuffer.writeByteArray(data, 1, data.length - 1);  // ignore first byte which only contains the sequence number
						if ((dataByte & 128) > 0) { // 0B1000 0000 end of data received
							receiveBuffer.flip();
							BaseMessage msg = removeEnvelope(receiveBuffer);
							if (msg != null) {
								if (msg.getCommandCode() == BaseMessage.CommandCode.IF_CONFIG_RSP) {
									handleIfConfigResponse(msg);
								} else {
									handleResponse(msg);
								}
							}
							receiveBuffer.clear();
							previousSequence = 0;   // we've received this complete message, reset the seq
						} else {
							// send up ack message
							if (upstreamAck != 0) {
								if (sequence % upstreamAck == 0) {
									writeAck();
								}
							}
							// This is a non-final packet, so its high bit is clear and it equals
							// the sequence.
							previousSequence = dataByte;
						}
					}
				}
			}

			@Override
			public void onError(IOException e) {
				Log.d(LOG_TAG, "onError() " + e);
				transportInterfaceListener.onError(e);
			}

			@Override
			public void onCharacteristicWrite() {
				writeMessages();
			}

			@Override
			public void sendAnalyticsEvent(String category, String action, String label) {
				transportInterfaceListener.sendAnalyticsEvent(category, action, label);
			}
		};

			bleComm = new BLEcommClient(context, device, listener,true);
		}

	private void updateConnectionState(ConnectionState state) {
		// Listeners are told only of real changes. The constructor's DISCONNECTED call therefore
		// sends nothing, since the state starts DISCONNECTED.
		if (state != connectionState) {
			connectionState = state;
			if (transportInterfaceListener != null) {
				transportInterfaceListener.onStatusChanged(getConnectedState());
			}
		}

	}

	@Override
	public void connect() {
		// Only a DISCONNECTED interface starts a new connection.
		if (connectionState != ConnectionState.DISCONNECTED) {
			Log.d(LOG_TAG, "BLE Already connecting or connected");
			return;
		}
		updateConnectionState(ConnectionState.CONNECTING);
		bleComm.connect();
	}

	@Override
	public void disconnect() {
		bleComm.disconnect();
	}

	@Override
	public boolean isConnected() {

		return (bleComm.connectionState() == BluetoothProfile.STATE_CONNECTED)
				&& (connectionState == ConnectionState.CONFIGURED);

	}

	@Override
	public int getMaxEnvelopeSize() {
		return ENVELOPE_SIZE;
	}
	@Override
	public void setMaxTargetMessageSize(int maxTargetMessageSize) {
		this.maxTargetMessageSize = maxTargetMessageSize;
	}

	private void handleIfConfigResponse(BaseMessage response) {
		BLEIFConfigResponseMessage ifResponse = (BLEIFConfigResponseMessage)response;

		upstreamAck = ifResponse.getUpstreamAckPeriod();
		short newMtu = ifResponse.getMtu();
		// The MTU must exceed the header size, or packets would carry no payload. Otherwise the
		// previous value stays.
		if (newMtu > ENVELOPE_SIZE) {
			mtu = newMtu;
		}
		Log.d(LOG_TAG, String.format("Handling ifconfig response ack: %d mtu: %d",upstreamAck, mtu));
		updateConnectionState(ConnectionState.CONFIGURED);
	}

	private void handleResponse(BaseMessage response) {
		if (transportInterfaceListener != null) {
			transportInterfaceListener.onMessage(response);
		}
	}

}

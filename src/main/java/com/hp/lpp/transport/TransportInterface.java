package com.hp.lpp.transport;

import com.hp.lpp.message.BaseMessage;
import com.hp.lpp.util.HPLPPByteBuffer;

/**
 * One link to the target (BLE or Bluetooth classic) that frames messages on the way out and
 * unframes them on the way in.
 */
public interface TransportInterface {

    enum ConnectedState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    /**
     * Where a client is on its way to a ready main link.
     */
    enum OnboardingState {
        DISCONNECTED,
        CONNECTING,
        PAIRING,
        GATHERING_INFO,
        READY
    }

    /**
     * The link a controller drives: BLE, Bluetooth classic it connects itself, or a classic
     * socket accepted from the target.
     */
    enum Mode {
        BLE,
        BTC,
        BTC_INJECTED_SOCKET
    }

    interface TransportInterfacePairingListener {
        void onPaired();

        void onError(Exception e);
    }

    ConnectedState getConnectedState();

    /**
     * @return the next whole message in the buffer, or null if there is none yet
     */
    BaseMessage removeEnvelope(HPLPPByteBuffer buffer);

    void sendMessage(BaseMessage message);

    void connect();

    void disconnect();

    boolean isConnected();

    void pairInterface(TransportInterfacePairingListener pairingListener);

    int getMaxEnvelopeSize();

    void setMaxTargetMessageSize(int maxTargetMessageSize);
}

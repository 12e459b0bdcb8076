/*
 * Builds the interface control request, whose bytes depend on the interface identifier. After the
 * base header, serializeMessage writes the identifier byte. For identifier 2 it then writes the
 * Bluetooth classic request byte, followed by a MAC and an int UUID when that request is UUID
 * reconnect. For identifier 1 it writes the BLE request byte. Any other identifier writes nothing
 * past itself. The setters only change fields, so they take effect on the next call to
 * serializeMessage.
 */
package com.hp.lpp.message;

import com.hp.lpp.util.HPLPPByteBuffer;

public class InterfaceControlRequestMessage extends
        RequestMessage<InterfaceControlResponseMessage> {
    
    public static final byte BTC_REQUEST_LISTEN = 0x01;
    public static final byte BTC_REQUEST_UUID_RECONNECT = 0x03;
    
    public static final byte BLE_REQUEST_FAST = 0x01;
    
    private byte interfaceIdentifier;
    /**
     * With these defaults a message for identifier 2 serializes as listen, and a message for
     * identifier 1 as fast.
     */
    private byte btcRequest = BTC_REQUEST_LISTEN;
    private byte bleRequest = BLE_REQUEST_FAST;
    
    /**
     * Written only when btcRequest is BTC_REQUEST_UUID_RECONNECT, after the request byte.
     */
    private String connectMac;
    private int connectUUID;
    
    public InterfaceControlRequestMessage(byte interfaceIdentifier) {
        super(CommandCode.IF_CTRL_REQ);
        this.interfaceIdentifier = interfaceIdentifier;
    }
    
    @Override
    public void serializeMessage(HPLPPByteBuffer buffer) {
        // The order of writes is the wire layout: header, identifier, then the request-specific
        // bytes.
        super.serializeMessage(buffer);
        buffer.writeByte(interfaceIdentifier);
        
        // 2 = Bluetooth classic, 1 = BLE
        if(interfaceIdentifier == 2) {
            buffer.writeByte(btcRequest);
            // For example, identifier 2 with UUID reconnect gives the header, 0x02, 0x03, the MAC
            // and the UUID int. Request values outside the two cases add nothing after the request
            // byte.
            switch(btcRequest) {
                case BTC_REQUEST_LISTEN:
                    break;
                    
                case BTC_REQUEST_UUID_RECONNECT:
                    buffer.writeMAC(connectMac);
                    buffer.writeInt(connectUUID);
                    break;
            }
        } else if(interfaceIdentifier == 1) {
            buffer.writeByte(bleRequest);
        }
    }

    public void setInterfaceIdentifier(byte interfaceIdentifier) {
        this.interfaceIdentifier = interfaceIdentifier;
    }

    public void setBtcRequest(byte btcRequest) {
        this.btcRequest = btcRequest;
    }
    
    public void setBleRequest(byte request) {
        this.bleRequest = request;
    }

    public void setConnectMac(String connectMac) {
        this.connectMac = connectMac;
    }

    public void setConnectUUID(int connectUUID) {
        this.connectUUID = connectUUID;
    }
}

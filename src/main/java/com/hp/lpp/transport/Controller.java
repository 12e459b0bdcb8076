package com.hp.lpp.transport;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.hp.lpp.exception.HPLPPException;
import com.hp.lpp.message.BTCIFConfigRequestMessage;
import com.hp.lpp.message.BTCIFConfigResponseMessage;
import com.hp.lpp.message.BaseMessage;
import com.hp.lpp.message.MessageQueueItem;
import com.hp.lpp.message.RequestListener;
import com.hp.lpp.message.TargetEventMessage;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Drives one transport. Requests are sent one at a time in the order queued; a reply goes to the
 * request in flight when its code is that request's response code, and a request with no reply
 * within its item's timeout fails. Replies, errors, target events and state changes are all
 * delivered on the main looper, whatever thread the transport reports on; the queue lives there too.
 */
public class Controller {
    private static final String LOG_TAG = "Controller";

    /**
     * The message size any target takes: used over BLE, and over BTC until the target reports its
     * own.
     */
    private static final int DEFAULT_TARGET_MAX_MESSAGE_SIZE = 244;

    public interface ConnectionListener {
        void onConnectedStateChanged(TransportInterface.ConnectedState state);

        /**
         * The link is connected and configured; mtu is the largest message the target takes.
         */
        void onConnSetupComplete(int mtu);

        void onError(Exception e);

        void sendAnalyticsEvent(String category, String event, String label);
    }

    public interface MessageListener {
        void onTargetEventMessage(TargetEventMessage message);
    }

    private final TransportInterface.Mode mode;
    private final TransportInterface transport;
    private final ConnectionListener connectionListener;
    private final MessageListener messageListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final LinkedList<MessageQueueItem> queue = new LinkedList<>();
    private MessageQueueItem inFlight;
    private final Runnable timeoutRunnable = this::onTimeout;

    /**
     * The transport state last delivered to the connection listener.
     */
    private volatile TransportInterface.ConnectedState connectedState;
    private volatile int targetMaxMessageSize = DEFAULT_TARGET_MAX_MESSAGE_SIZE;
    private volatile boolean disposed;

    /**
     * @param mode BLE or BTC; an injected socket needs the socket constructor
     */
    public Controller(Context context, BluetoothDevice device, ConnectionListener connectionListener,
                      MessageListener messageListener, TransportInterface.Mode mode) {
        this.mode = mode;
        this.connectionListener = connectionListener;
        this.messageListener = messageListener;
        if (mode == TransportInterface.Mode.BLE) {
            transport = new BLETransportInterface(context, device, new TransportListener());
        } else if (mode == TransportInterface.Mode.BTC) {
            transport = new BTCTransportInterface(context, device, new TransportListener());
        } else {
            throw new IllegalArgumentException("A " + mode + " controller needs the accepted socket");
        }
        connectedState = transport.getConnectedState();
    }

    /**
     * A BTC_INJECTED_SOCKET controller for a socket accepted from the target; connect() starts it.
     */
    public Controller(Context context, BluetoothSocket socket, ConnectionListener connectionListener,
                      MessageListener messageListener) {
        this.mode = TransportInterface.Mode.BTC_INJECTED_SOCKET;
        this.connectionListener = connectionListener;
        this.messageListener = messageListener;
        transport = new BTCTransportInterface(context, socket, new TransportListener());
        connectedState = transport.getConnectedState();
    }

    public TransportInterface.Mode getMode() {
        return mode;
    }

    public TransportInterface.ConnectedState getConnectedState() {
        return connectedState;
    }

    public int getTargetMaxMessageSize() {
        return targetMaxMessageSize;
    }

    public void connect() {
        transport.connect();
    }

    public void disconnect() {
        transport.disconnect();
    }

    /**
     * Drops the queue without telling its listeners, disconnects, and delivers nothing from then on.
     */
    public void dispose() {
        disposed = true;
        runOnMain(() -> {
            mainHandler.removeCallbacks(timeoutRunnable);
            queue.clear();
            inFlight = null;
        });
        transport.disconnect();
    }

    public void interfacePair(TransportInterface.TransportInterfacePairingListener pairingListener) {
        transport.pairInterface(new TransportInterface.TransportInterfacePairingListener() {
            @Override
            public void onPaired() {
                post(pairingListener::onPaired);
            }

            @Override
            public void onError(Exception e) {
                post(() -> pairingListener.onError(e));
            }
        });
    }

    /**
     * Queues a request. On a disconnected link it fails at once, through its listener.
     */
    public void queueMessage(MessageQueueItem item) {
        runOnMain(() -> {
            if (disposed) {
                Log.w(LOG_TAG, "Disposed, dropping " + item.getMessage().getCommandCode());
                return;
            }
            if (connectedState == TransportInterface.ConnectedState.DISCONNECTED) {
                post(() -> item.getListener().onError(new HPLPPException("Not connected")));
                return;
            }
            queue.add(item);
            sendNext();
        });
    }

    /**
     * Sends the head of the queue if the link is up and nothing is in flight.
     */
    private void sendNext() {
        while (inFlight == null && !disposed && connectedState == TransportInterface.ConnectedState.CONNECTED && !queue.isEmpty()) {
            MessageQueueItem item = queue.poll();
            inFlight = item;
            try {
                transport.sendMessage(item.getMessage());
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "Sending " + item.getMessage().getCommandCode() + " failed", e);
                inFlight = null;
                item.getListener().onError(new HPLPPException("Sending " + item.getMessage().getCommandCode() + " failed", e));
                continue;
            }
            mainHandler.postDelayed(timeoutRunnable, item.getTimeout());
        }
    }

    private void onTimeout() {
        MessageQueueItem item = inFlight;
        if (item == null || disposed) {
            return;
        }
        inFlight = null;
        try {
            item.getListener().onError(new HPLPPException(item.getMessage().getCommandCode() + " timed out"));
        } finally {
            sendNext();
        }
    }

    private void handleMessage(BaseMessage message) {
        if (disposed) {
            return;
        }
        if (message.getCommandCode() == BaseMessage.CommandCode.TARGET_EVENT) {
            messageListener.onTargetEventMessage((TargetEventMessage) message);
            return;
        }
        MessageQueueItem item = inFlight;
        if (item == null || item.getMessage().getCommandCode().getResponseCode() != message.getCommandCode()) {
            // A reply that came after its request timed out, or one nothing asked for
            Log.w(LOG_TAG, "Dropping unexpected " + message.getCommandCode());
            return;
        }
        inFlight = null;
        mainHandler.removeCallbacks(timeoutRunnable);
        try {
            if (message.getErrorCode() != 0) {
                item.getListener().onError(new HPLPPException(item.getMessage().getCommandCode() + " failed with error " + message.getErrorCode(), message.getErrorCode()));
            } else {
                item.getListener().onData(message);
            }
        } finally {
            sendNext();
        }
    }

    private void handleStateChange(TransportInterface.ConnectedState state) {
        if (disposed || state == connectedState) {
            return;
        }
        connectedState = state;
        if (state == TransportInterface.ConnectedState.DISCONNECTED) {
            failPending();
        }
        connectionListener.onConnectedStateChanged(state);
        if (state == TransportInterface.ConnectedState.CONNECTED && !disposed) {
            setUpConnection();
        }
    }

    /**
     * BLE has configured itself before it reports CONNECTED. Over BTC the target is first asked for
     * the largest message it takes, and that request goes ahead of anything queued while the link
     * came up.
     */
    private void setUpConnection() {
        if (mode == TransportInterface.Mode.BLE) {
            connectionListener.onConnSetupComplete(targetMaxMessageSize);
            sendNext();
            return;
        }
        BTCIFConfigRequestMessage request = new BTCIFConfigRequestMessage();
        queue.addFirst(request.createQueueItem(new RequestListener<BTCIFConfigResponseMessage>() {
            @Override
            public void onResponse(BTCIFConfigResponseMessage response) {
                if (response.getMaxMessageSize() > 0) {
                    targetMaxMessageSize = response.getMaxMessageSize();
                    transport.setMaxTargetMessageSize(targetMaxMessageSize);
                }
                connectionListener.onConnSetupComplete(targetMaxMessageSize);
            }

            @Override
            public void onError(Exception e) {
                // A link whose target can't tell its message size is of no use
                Log.e(LOG_TAG, "BTC interface configuration failed", e);
                if (connectedState == TransportInterface.ConnectedState.CONNECTED) {
                    connectionListener.onError(e);
                    disconnect();
                }
            }
        }));
        sendNext();
    }

    private void failPending() {
        mainHandler.removeCallbacks(timeoutRunnable);
        List<MessageQueueItem> failed = new ArrayList<>();
        if (inFlight != null) {
            failed.add(inFlight);
            inFlight = null;
        }
        failed.addAll(queue);
        queue.clear();
        for (MessageQueueItem item : failed) {
            item.getListener().onError(new HPLPPException("Disconnected before " + item.getMessage().getCommandCode() + " was answered"));
        }
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Runs later on the main looper, unless disposed by then.
     */
    private void post(Runnable runnable) {
        mainHandler.post(() -> {
            if (!disposed) {
                runnable.run();
            }
        });
    }

    /**
     * Hands everything the transport reports, from whatever thread, over to the main looper.
     */
    private class TransportListener implements TransportInterfaceListener {
        @Override
        public void onStatusChanged(TransportInterface.ConnectedState state) {
            post(() -> handleStateChange(state));
        }

        @Override
        public void onMessage(BaseMessage message) {
            post(() -> handleMessage(message));
        }

        @Override
        public void onError(Exception e) {
            post(() -> connectionListener.onError(e));
        }

        @Override
        public void sendAnalyticsEvent(String category, String action, String label) {
            post(() -> connectionListener.sendAnalyticsEvent(category, action, label));
        }
    }
}

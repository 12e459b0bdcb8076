package com.hp.lpp.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.hp.lpp.exception.HPLPPException;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listens for the target connecting back over RFCOMM (reverse connect). The target is told a
 * 32-bit value and the host's address; it connects to the service UUID built from that value the
 * way the Bluetooth base UUID widens 32-bit UUIDs: VVVVVVVV-0000-1000-8000-00805F9B34FB. Sockets
 * from allowed addresses become BTC_INJECTED_SOCKET controllers, others are closed.
 */
public class ReconnectionController {
    private static final String LOG_TAG = "ReconnectionController";
    private static final String SERVICE_NAME = "Printer reconnect";
    private static final long BASE_UUID_MOST_SIGNIFICANT_LOW = 0x00001000L;
    private static final long BASE_UUID_LEAST_SIGNIFICANT = 0x800000805F9B34FBL;

    public interface Listener {
        /**
         * Called on the main looper with the new controller, before it is connected.
         */
        void onCreatedReconnectionController(Controller controller);

        Controller.ConnectionListener getControllerReconnectionListener();

        /**
         * Hears the target events that arrive over the accepted link.
         */
        Controller.MessageListener getControllerMessageListener();
    }

    private final Context context;
    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Upper-case addresses, read by the accepting thread.
     */
    private final Set<String> allowedDevices = ConcurrentHashMap.newKeySet();
    private final int reconnectUUID;
    private BluetoothServerSocket serverSocket;

    public ReconnectionController(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        SecureRandom random = new SecureRandom();
        int value;
        do {
            value = random.nextInt();
            // Values below 0x10000 would name 16-bit UUIDs that the Bluetooth SIG assigns
        } while ((value >>> 16) == 0);
        reconnectUUID = value;
    }

    /**
     * Starts listening on the reconnect UUID and accepting on a thread of its own. Does nothing if
     * already listening.
     *
     * @throws HPLPPException if Bluetooth is off or the service can't be registered
     */
    public void setup() throws HPLPPException {
        if (serverSocket != null) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new HPLPPException("Bluetooth is not enabled");
        }
        UUID uuid = new UUID(((long) reconnectUUID << 32) | BASE_UUID_MOST_SIGNIFICANT_LOW, BASE_UUID_LEAST_SIGNIFICANT);
        try {
            serverSocket = adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, uuid);
        } catch (IOException | SecurityException e) {
            throw new HPLPPException("Can't listen on " + uuid, e);
        }
        final BluetoothServerSocket server = serverSocket;
        Thread thread = new Thread(() -> acceptLoop(server), LOG_TAG);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * @return the 32-bit value the reconnect UUID is built from, as sent to the target
     */
    public int getReconnectUUID() {
        return reconnectUUID;
    }

    public void addAllowedDevice(String address) {
        allowedDevices.add(address.toUpperCase(Locale.US));
    }

    private void acceptLoop(BluetoothServerSocket server) {
        while (true) {
            BluetoothSocket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                Log.e(LOG_TAG, "Stopped accepting reconnections", e);
                return;
            }
            BluetoothDevice remote = socket.getRemoteDevice();
            if (remote == null || !allowedDevices.contains(remote.getAddress().toUpperCase(Locale.US))) {
                Log.w(LOG_TAG, "Refusing a connection from " + (remote == null ? "an unknown device" : remote.getAddress()));
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.w(LOG_TAG, "Close failed", e);
                }
                continue;
            }
            Log.d(LOG_TAG, "Accepted " + remote.getAddress());
            mainHandler.post(() -> {
                Controller controller = new Controller(context, socket, listener.getControllerReconnectionListener(),
                        listener.getControllerMessageListener());
                listener.onCreatedReconnectionController(controller);
                controller.connect();
            });
        }
    }
}

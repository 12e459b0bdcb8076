/*
 * Manages one GATT link to a Bluetooth LE peripheral and turns it into a byte transport for a
 * BluetoothCommListener. connect() opens the link, making up to three attempts. Once connected,
 * the callback chain requests a larger MTU, discovers the service and subscribes to RX
 * notifications, and only the successful descriptor write reports onConnect. Writes go to the TX
 * characteristic, incoming notifications are passed to onData, and pair() reads a pairing-control
 * characteristic with retries. Two CountDownTimers guard setup: one for the connection as a whole
 * and one shared by whichever single GATT operation is pending.
 */
package com.hp.lpp.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;

import com.hp.lpp.BuildConfig;
import com.hp.lpp.exception.GattException;
import com.hp.lpp.exception.HPLPPException;
import com.hp.lpp.util.Bytes;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

/**
 * Device communication client for BLE
 */
public class BLEcommClient extends BluetoothCommClient {
    private static final String LOG_TAG = "BLEcommClient";

    /**
     * UUIDs of the service and its characteristics; onServicesDiscovered looks them up, and a
     * missing service ends setup with an IOException.
     */
    private static final UUID serviceUUID = UUID.fromString("6822d239-7b61-4718-bdc1-189221946209");
    private static final UUID txCharacteristicUUID = UUID.fromString("6822d239-7b61-4718-bdc1-de55b3f9051e");
    private static final UUID rxCharacteristicUUID = UUID.fromString("6822d239-7b61-4718-bdc1-772fa9983658");
    private static final UUID pairingControlCharacteristicUUID = UUID.fromString("6822d239-7b61-4718-bdc1-3dd5acdd2eee");
    /**
     * Descriptor on the RX characteristic that subscribeRxCharacteristic writes with
     * ENABLE_NOTIFICATION_VALUE to turn notifications on.
     */
    private static final UUID subscriptionUUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /**
     * Category, action and label strings passed to sendAnalyticsEvent from
     * onConnectionStateChange.
     */
    public static final String BLE = "Bluetooth LE";
    public static final String CONNECTION_SUCCESS_ACTION = "Connection Success";
    public static final String CONNECTION_FAIL_ACTION = "Connection Fail";
    public static final String CONNECTED_LABEL = "Connected";
    public static final String MAX_TRIES_LABEL = "Max attempts tried";
    public static final String CONNECTION_ERROR_ACTION = "Error";

    /**
     * A disconnect with this status is reported as an extra error analytics event before the retry
     * decision.
     */
    private static final int GATT_ERROR = 133;
    private static final int MAX_PAIRING_ATTEMPTS = 3;
    /**
     * Counts connectGatt calls, not retries: connect() resets the count to zero and connectGatt
     * increments it first, so three means one initial attempt plus two retries.
     */
    private static final int MAX_CONNECTION_ATTEMPTS = 3;
    /**
     * The whole-connection timer lasts 10 s and only logs on each 1 s tick; its expiry disconnects
     * and closes the link.
     */
    private static final long CONNECTION_TIMEOUT_MS = 10000;
    private static final long CONNECTION_TIMEOUT_TICK = 1000;
    /**
     * Tick interval of the operation timer, used only for logging; the 300 ms below is the pause
     * before a connection retry runs.
     */
    private static final long BLE_OP_TIMEOUT_TICK = 150;
    private static final long BLE_CONNECT_RETRY_DELAY = 300;

    /**
     * Service discovery timeout; it is started without a runnable, so its expiry tears the link
     * down rather than continuing.
     */
    private static final long DISCOVER_SERVICES_TIMEOUT_MS = 10000;
    private static final long REQUEST_MTU_TIMEOUT_MS = 10000;   // if the MTU request gets no timely response,
                                                                // skip to service discovery

    private static final int REQUEST_MTU = 460;
    /**
     * Each pairing-control read gets this long before startPairingTimeout retries or gives up.
     */
    private static final long PAIRING_TIMEOUT_MS = 10000;
    /**
     * Profile id passed to BluetoothManager.getConnectionState in connectionState().
     */
    private static final int BLUETOOTH_PROFILE_GATT = 7;

    private BluetoothDevice device;
    private Context context;
    private BluetoothGattCharacteristic rxCharacteristic;
    private BluetoothGattCharacteristic txCharacteristic;
    private BluetoothGattCharacteristic pairingCharacteristic;
    /**
     * Set by connectGatt for each attempt and again when the descriptor write succeeds; write,
     * pair and both timers act on it.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * True from STATE_CONNECTED until the disconnect cleanup; a disconnect while it is false
     * counts as a failed attempt and may be retried.
     */
    private boolean connected;
    /**
     * Wraps bluetoothGattCallback; each connect() replaces it, and the final disconnect stops and
     * clears it.
     */
    private BluetoothGattThreadedCallback mThreadedCallback;
    private CountDownTimer connectionTimeoutTimer;
    /**
     * One timer shared by the MTU request, service discovery and pairing reads; starting any of
     * them cancels the one before.
     */
    private CountDownTimer miscBLEOpTimer;

    private int pairingAttempts;
    /**
     * Non-null while a pair() call is outstanding; each completion path calls it once and sets it
     * back to null, which is also what lets pair() run again.
     */
    private TransportInterface.TransportInterfacePairingListener mPairingListener;
    /**
     * When true, connectGatt asks for the LE transport explicitly instead of letting the platform
     * choose.
     */
    private boolean forceTransport;
    private BluetoothCommListener bluetoothCommListener;

    private int connectionAttempts;



    /**
     * Receives GATT events through mThreadedCallback and drives the setup chain: connected, MTU,
     * discovery, RX subscription, onConnect.
     */
    private BluetoothGattThreadedCallback.ExtendedCallback bluetoothGattCallback = new BluetoothGattThreadedCallback.ExtendedCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.d(LOG_TAG, "onConnectionStateChange state: " + newState + " status: " + status);

            if (newState == BluetoothGatt.STATE_CONNECTED) {

                bluetoothCommListener.sendAnalyticsEvent(BLE, CONNECTION_SUCCESS_ACTION, CONNECTED_LABEL);

                connected = true;
                // Resetting the count here means a later disconnect of an established link is not
                // retried and sends no max-attempts event.
                connectionAttempts = 0;
                stopConnectionTimeout();
                // request a larger MTU; service discovery follows
                requestMtu(gatt);

            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                // An outstanding pair() fails as soon as the link drops, before any retry
                // decision.
                if (mPairingListener != null) {
                    mPairingListener.onError(new HPLPPException("disconnected"));
                    mPairingListener = null;
                }

                if (status == GATT_ERROR) {
                    bluetoothCommListener.sendAnalyticsEvent(BLE, CONNECTION_ERROR_ACTION, Integer.toString(GATT_ERROR));
                }

                // retry the connection a limited number of times before giving up
                if (!connected && (connectionAttempts < MAX_CONNECTION_ATTEMPTS)) {
                    Log.d(LOG_TAG, "Ble connection attempt failed, trying again");
                    // The retry runs after 300 ms on a Handler bound to the current thread's
                    // Looper; returning skips the cleanup below, so the threaded callback stays
                    // alive for the next attempt. Example: attempts 1 and 2 fail and are retried;
                    // the third failure falls through with the count at 3 and sends the max-tries
                    // event.
                    new Handler().postDelayed(() -> connectGatt(), BLE_CONNECT_RETRY_DELAY);
                    return;
                } else if (connectionAttempts >= MAX_CONNECTION_ATTEMPTS) {
                    bluetoothCommListener.sendAnalyticsEvent(BLE, CONNECTION_FAIL_ACTION, MAX_TRIES_LABEL);
                }
                // Final teardown, reached after a disconnect of an established link or after the
                // last attempt: both timers stop and the threaded callback is stopped before the
                // handle is closed.
                connectionAttempts = 0;
                connected = false;
                stopBLEOpTimeout();
                stopConnectionTimeout();
                clearThreadedCallback();
                // A failure closing the handle is reported as a GattException, but onDisconnect is
                // still delivered through finally.
                try {
                    gatt.close();
                } catch (Exception e) {
                    bluetoothCommListener.onError(new GattException());
                } finally {
                    bluetoothCommListener.onDisconnect();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Stops the discovery timeout started by discoverServices.
            stopBLEOpTimeout();
            Log.d(LOG_TAG, "onServicesDiscovered: " + status);
            BluetoothGattService service = gatt.getService(serviceUUID);
            if (service != null) {
                // Characteristics are cached here for write() and pair(); pairingCharacteristic
                // may stay null, which pair() reports as not supported.
                txCharacteristic = service.getCharacteristic(txCharacteristicUUID);
                rxCharacteristic = service.getCharacteristic(rxCharacteristicUUID);
                pairingCharacteristic = service.getCharacteristic(pairingControlCharacteristicUUID);

                // setup RX
                subscribeRxCharacteristic(gatt);
            } else {
                //if our service isn't discovered, clear the cached state to avoid
                //infinite service discover failure sequence.
                refreshDeviceCache(gatt);
                Log.d(LOG_TAG, "hplpp service not discovered");
                bluetoothCommListener.onError(new IOException("hplpp service not discovered"));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.d(LOG_TAG, "onCharacteristicRead: " + status);

            // Reads of other characteristics, or a pairing read that arrives after the listener
            // was cleared, are ignored and leave the operation timer running.
            if (characteristic.getUuid().equals(pairingControlCharacteristicUUID) && mPairingListener != null) {
                // A successful read counts as paired; a failed status is passed back in the error
                // message.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d(LOG_TAG, "PairingControl read successfully");
                    stopBLEOpTimeout();
                    if (mPairingListener != null) {
                        mPairingListener.onPaired();
                        mPairingListener = null;
                    }
                } else {
                    stopBLEOpTimeout();
                    Log.d(LOG_TAG, "Pairing control failed");
                    if (mPairingListener != null) {
                        mPairingListener.onError(new HPLPPException("Pairing control failed with error " + status));
                        mPairingListener = null;
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Each write completion, whatever its status, is forwarded to the listener without the
            // status.
            bluetoothCommListener.onCharacteristicWrite();
        }

        @Override
        public void onCharacteristicChangedCached(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Hex dumps of received bytes are logged only in debug builds.
            if (BuildConfig.DEBUG) {
                Log.d(LOG_TAG, "RX " + Bytes.toHex(value));
            }
            notifyPacker(value);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            Log.d(LOG_TAG, "onDescriptorRead: " + status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.d(LOG_TAG, "onDescriptorWrite: " + gatt.getDevice().getAddress() + "," + status);
            // The listener hears onConnect only once the notification descriptor write succeeds,
            // so RX data can arrive from then on. On failure the link is dropped, and the
            // disconnect callback reports onDisconnect.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                bluetoothGatt = gatt;
                bluetoothCommListener.onConnect();
            } else {
                gatt.disconnect();
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            Log.d(LOG_TAG, "onReliableWriteCompleted: " + status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            Log.d(LOG_TAG, "onReadRemoteRssi: " + rssi + " " + status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // Whatever the resulting MTU or status, the pending timeout is stopped and discovery
            // starts.
            stopBLEOpTimeout();
            Log.d(LOG_TAG, "onMtuChanged: " + gatt.getDevice().getAddress() + ", " + mtu + " " + status);
            discoverServices(gatt);
        }

        // If no onMtuChanged arrives within 10 s, the runnable continues with service discovery
        // instead of dropping the link, so the MTU step cannot stall setup.
        public void requestMtu(BluetoothGatt gatt) {
            startBLEOpTimeout(() -> {
                Log.d(LOG_TAG, "MTU request timed out, skipping to service discovery");
                discoverServices(gatt);
            }, REQUEST_MTU_TIMEOUT_MS);
            gatt.requestMtu(REQUEST_MTU);
        }

        private void discoverServices(BluetoothGatt gatt) {
            // No runnable is given, so an expired discovery disconnects, closes and reports
            // onDisconnect through startBLEOpTimeout.
            startBLEOpTimeout(DISCOVER_SERVICES_TIMEOUT_MS);
            gatt.discoverServices();

        }
    };

    /**
     * Stores the device, listener and transport choice; nothing connects until connect() is
     * called.
     */
    public BLEcommClient(Context context, BluetoothDevice device, BluetoothCommListener bluetoothCommListener, boolean forceTransport) {
        this.context = context;
        this.device = device;
        this.forceTransport = forceTransport;
        this.bluetoothCommListener = bluetoothCommListener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    /**
     * Create a new BLEcommClient. Call {@link #connect()} to establish a connection.
     *
     * @param context          of the parent activity / service
     * @param device           to connect
     */
    public BLEcommClient(Context context, BluetoothDevice device, BluetoothCommListener bluetoothCommListener) {
        this(context, device, bluetoothCommListener, false);
    }




    /**
     * Callback method to notify the packer when a new data is received
     *
     *
     * @param data received bytes
     */
    private void notifyPacker(byte[] data) {
        // Each notification payload reaches the listener as delivered, without buffering or
        // splitting.
        bluetoothCommListener.onData(data);
    }

    /**
     * Returns the Boolean result of the BluetoothGatt method named refresh, found by reflection,
     * or false if lookup or invocation throws.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            Method localMethod = gatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                return (Boolean) localMethod.invoke(gatt);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "An exception occured while refreshing device");
        }
        return false;
    }

    /**
     * Enables local notification delivery for RX, then writes the notification descriptor; the
     * write's outcome arrives in onDescriptorWrite, which finishes setup. If
     * setCharacteristicNotification returns false, only an error is logged and no descriptor is
     * written.
     */
    private void subscribeRxCharacteristic(BluetoothGatt gatt) {
        int rxProperties = rxCharacteristic.getProperties();
        boolean ret = gatt.setCharacteristicNotification(rxCharacteristic, true);
        Log.d(LOG_TAG, "subscribeRxCharacteristic  = " + ret);

        if ((rxProperties | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            if (ret) {
                BluetoothGattDescriptor d = rxCharacteristic.getDescriptor(subscriptionUUID);
                d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                Log.d(LOG_TAG, "write rx descriptor");
                gatt.writeDescriptor(d);
            } else

            {
                Log.e(LOG_TAG, "subscribeRxCharacteristic: Unable to subscribe to notification");
            }
        }

    }

    /**
     * Asks the system BluetoothManager for this device's state under the GATT profile id,
     * independently of the connected flag.
     */
    public int connectionState() {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager.getConnectionState(device, BLUETOOTH_PROFILE_GATT);
    }

    /**
     * Closes any previous handle before opening a new one, and counts every call as one attempt.
     */
    private void connectGatt() {
        Log.d(LOG_TAG, "connectGatt " + device.getAddress());
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        connected = false;
        connectionAttempts++;
        // When forceTransport is set, the code below forces the connection to use BLE
        if (forceTransport) {

            // The public transport-aware connectGatt is only available starting at Oreo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(LOG_TAG, "BLEcommClient:connectGatt Version " + Build.VERSION.SDK_INT);
                // With autoConnect false, each attempt is a direct connection, bounded by the 10 s
                // connection timeout started below.
                bluetoothGatt = device.connectGatt(context, false, mThreadedCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                // the code below prepares the device for LE connection by calling a de-facto private method.
                try {
                    // Failure of this step is only logged; the connect call below is tried either
                    // way.
                    device.getClass().getMethod("setDeviceTypeAndDmtSupport", int.class, boolean.class).invoke(device, BluetoothDevice.DEVICE_TYPE_LE, false);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | IllegalArgumentException reflectException) {
                    Log.e(LOG_TAG, "Unable to force BLE device type through reflection", reflectException);
                }

                // call the de-facto platform connectGatt private method with the LE transport.
                try {
                    // Reflection looks up a four-argument connectGatt overload that takes the
                    // transport; if that throws, the code falls back to the three-argument public
                    // call.
                    bluetoothGatt = (BluetoothGatt) device.getClass().getMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class)
                            .invoke(device, context, false, mThreadedCallback, BluetoothDevice.TRANSPORT_LE);

                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | IllegalArgumentException reflectException) {
                    Log.e(LOG_TAG, "Unable to force BLE connection through reflection", reflectException);
                    //attempt connection without any transport set up.
                    bluetoothGatt = device.connectGatt(context, false, mThreadedCallback);
                }
            }
        } else {
            Log.d(LOG_TAG, "BLEcommClient:connectGatt forceTransport false");
            bluetoothGatt = device.connectGatt(context, false, mThreadedCallback);
        }

        // A null handle ends the attempt at once with onDisconnect; no retry is scheduled from
        // here.
        if (bluetoothGatt == null) {
            Log.d(LOG_TAG, "BLEcommClient:connectGatt bluetoothGatt == null");
            bluetoothCommListener.onDisconnect();
        } else {
            Log.d(LOG_TAG, "BLEcommClient:connectGatt bluetoothGatt != null");
            startConnectionTimeout();
        }
    }

    /**
     * Establish a new connection to the device. If no connection can be established the
     * connection is closed.
     */
    public void connect() {
        Log.d(LOG_TAG, String.format("BLE comm client connect to %s (%d)", device.getAddress(), device.getType()));
        // Any callback from an earlier connect() is stopped before a new one wraps
        // bluetoothGattCallback, and the attempt count starts from zero.
        clearThreadedCallback();
        mThreadedCallback = new BluetoothGattThreadedCallback(bluetoothGattCallback);
        connectionAttempts = 0;
        connectGatt();
    }

    private void startConnectionTimeout() {
        // The timer is created inside runInHandlerThread, on the threaded callback's handler
        // thread; a new call cancels any connection timer still running.
        mThreadedCallback.runInHandlerThread(() -> {
            if (connectionTimeoutTimer != null) {
                connectionTimeoutTimer.cancel();
            }

            connectionTimeoutTimer = new CountDownTimer(CONNECTION_TIMEOUT_MS, CONNECTION_TIMEOUT_TICK) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Log.d(LOG_TAG, String.format(Locale.ENGLISH, "%d ms until BLE connection times out", millisUntilFinished));
                }

                @Override
                public void onFinish() {
                    Log.d(LOG_TAG, "BLE connection timed out");

                    // Expiry disconnects, closes and reports onDisconnect directly; no retry is
                    // started from here.
                    if (bluetoothGatt != null) {
                        bluetoothGatt.disconnect();
                        bluetoothGatt.close();
                        bluetoothCommListener.onDisconnect();
                    }
                }
            };
            connectionTimeoutTimer.start();
        });
    }

    private void stopConnectionTimeout() {
        if (connectionTimeoutTimer != null) {
            connectionTimeoutTimer.cancel();
            connectionTimeoutTimer = null;
        }
    }

    private void startBLEOpTimeout(long timeoutMS) {
        startBLEOpTimeout(null, timeoutMS);
    }

    /**
     * Replaces any running operation timer, so at most one GATT operation is timed at once. On
     * expiry a given runnable decides what happens next; without one, an open handle is
     * disconnected, closed and reported through onDisconnect.
     */
    private void startBLEOpTimeout(final Runnable runnable, long timeoutMs) {
        if (miscBLEOpTimer != null) {
            miscBLEOpTimer.cancel();
        }

        miscBLEOpTimer = new CountDownTimer(timeoutMs, BLE_OP_TIMEOUT_TICK) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.d(LOG_TAG, String.format(Locale.ENGLISH, "%d ms until BLE op times out", millisUntilFinished));
            }

            @Override
            public void onFinish() {
                Log.d(LOG_TAG, "BLE op timed out");
                if (runnable != null) {
                    runnable.run();
                } else if (bluetoothGatt != null) {
                    bluetoothGatt.disconnect();
                    bluetoothGatt.close();
                    bluetoothCommListener.onDisconnect();
                }
            }
        };

        miscBLEOpTimer.start();
    }

    private void stopBLEOpTimeout() {
        if (miscBLEOpTimer != null) {
            miscBLEOpTimer.cancel();
            miscBLEOpTimer = null;
        }
    }

    /**
     * Disconnect the GATT connection to the device, if there is one.
     */
    public void disconnect() {
        // Only requests the disconnect; cleanup and onDisconnect follow from the
        // STATE_DISCONNECTED callback, which may schedule a retry if the link never reached
        // STATE_CONNECTED.
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    /**
     * Stops and forgets the threaded callback; connect() creates a new one.
     */
    private void clearThreadedCallback() {
        if (mThreadedCallback != null) {
            mThreadedCallback.stop();
            mThreadedCallback = null;
        }
    }

    @Override
    public void write(byte[] bytes) {
        if (BuildConfig.DEBUG) {
            Log.d(LOG_TAG, "TX " + Bytes.toHex(bytes));
        }
        txCharacteristic.setValue(bytes);
        bluetoothGatt.writeCharacteristic(txCharacteristic);
    }

    @Override
    public void write(byte[] bytes, int start, int length) {
        if (BuildConfig.DEBUG) {
            Log.d(LOG_TAG, "TX " + Bytes.toHex(bytes, start, length));
        }
        // Copies the range [start, start + length) into a new array, so the characteristic value
        // holds exactly that range; for example, start 2 and length 3 sends bytes 2, 3 and 4.
        byte[] sub = Arrays.copyOfRange(bytes, start, start + length);
        txCharacteristic.setValue(sub);
        bluetoothGatt.writeCharacteristic(txCharacteristic);
    }

    /**
     * Each expiry re-arms the timer. While the bond state is BOND_BONDING it waits another 10 s
     * without counting; otherwise it issues another read until pairingAttempts reaches 3, then
     * reports a timeout. Example: reads as attempts 1, 2 and 3 give about 30 s without bonding
     * before the error.
     */
    private void startPairingTimeout() {
        startBLEOpTimeout(() -> {
            if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                startPairingTimeout();
            } else if (pairingAttempts < MAX_PAIRING_ATTEMPTS) {
                pairingAttempts++;

                // The timer is re-armed before the read, so the new read gets a fresh 10 s window.
                startPairingTimeout();
                bluetoothGatt.readCharacteristic(pairingCharacteristic);
            } else {
                if (mPairingListener != null) {
                    mPairingListener.onError(new HPLPPException("Pairing timed out"));
                    mPairingListener = null;
                }
            }
        }, PAIRING_TIMEOUT_MS);
    }

    /**
     * Reports an error through the given listener when a pairing is already outstanding or the
     * service had no pairing-control characteristic; otherwise the outcome arrives later through
     * onCharacteristicRead, a timeout or a disconnect.
     */
    public void pair(TransportInterface.TransportInterfacePairingListener pairingListener) {
        if (mPairingListener != null) {
            pairingListener.onError(new HPLPPException("Already pairing"));
        } else if (pairingCharacteristic == null) {
            pairingListener.onError(new HPLPPException("Pairing not supported"));
        } else {
            mPairingListener = pairingListener;

            pairingAttempts = 0;

            // The shared operation timer starts before the first read, which counts as attempt 1.
            startPairingTimeout();

            pairingAttempts++;
            bluetoothGatt.readCharacteristic(pairingCharacteristic);
        }
    }

}

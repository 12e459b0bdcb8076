package com.hp.lpp.transport;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.HandlerThread;

/**
 * This async callback class will ensure the events are
 * all getting run in the HandlerThread.
 */
public class BluetoothGattThreadedCallback extends BluetoothGattCallback {

    /**
     * Null after stop(). Each use reads it into a local first, so a concurrent stop() cannot null
     * it between the check and the post.
     */
    private Handler mHandler;
    private HandlerThread mHandlerThread;

    /**
     * Receives every event on the handler thread, in the order the events were posted.
     */
    private ExtendedCallback mCallback;

    /**
     * ExtendedCallback will add onCharacteristicChanged that
     * will not be called until onCharacteristicChangedCached
     * has been called, the cached bytes will be passed so they are
     * guaranteed to stay the same.
     */
    public static abstract class ExtendedCallback extends BluetoothGattCallback {
        /**
         * This callback is meant to play back the
         * event on a cached set of the characteristic's byte
         * array. Since BluetoothGattCharacteristic can be directly
         * changed, then a cached version of the characteristic is
         * not guaranteed so this event must be treated as the true
         * source of the values stored in the characteristic.
         * These cached values are guaranteed to be the values that
         * existed when the event occurred only.
         * @param gatt The GATT client the event came from.
         * @param characteristic The characteristic that changed.
         * @param valueCached The characteristic's value at the time of the event.
         */
        public void onCharacteristicChangedCached(BluetoothGatt gatt,
                                                  BluetoothGattCharacteristic characteristic,
                                                  byte[] valueCached){};
    }

    /**
     *
     * @param callback The callback which will be performed in the HandlerThread.
     */
    public BluetoothGattThreadedCallback(ExtendedCallback callback) {
        // Each instance starts its own thread here and owns it until stop() is called.
        mCallback = callback;
        mHandlerThread = new HandlerThread("BluetoothGatt handler");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * Quit the handler thread. This MUST be called on disconnect
     * to avoid leaking a thread.
     */
    public void stop() {
        HandlerThread handlerThread = mHandlerThread;
        if (handlerThread != null) {
            // quit() drops events already posted but not yet run, so none of them reach the
            // callback after stop.
            handlerThread.quit();
            mHandlerThread = null;
        }
        // Later events and runInHandlerThread calls are ignored once this is null.
        mHandler = null;
    }

    /**
     * Call any function within the transport layer in the handler
     * thread.
     * @param runnable The code to run in the handler thread.
     */
    public void runInHandlerThread(Runnable runnable) {
        // Work posted here runs on the same thread as the callbacks, so it never overlaps them.
        Handler handler = mHandler;
        if (handler != null) {
            handler.post(runnable);
        }
    }

    /**
     * @see BluetoothGattCallback#onPhyUpdate(BluetoothGatt, int, int, int)
     */
    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        super.onPhyUpdate(gatt, txPhy, rxPhy, status);
        Handler handler = mHandler;
        if (handler != null) {
            // Events arriving after stop() are dropped without notice; the same holds for every
            // forwarded event below.
            handler.post(() -> mCallback.onPhyUpdate(gatt, txPhy, rxPhy, status));
        }
    }

    /**
     * @see BluetoothGattCallback#onPhyRead(BluetoothGatt, int, int, int)
     */
    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        super.onPhyRead(gatt, txPhy, rxPhy, status);
        Handler handler = mHandler;
        if (handler != null) {
            handler.post(() -> mCallback.onPhyRead(gatt, txPhy, rxPhy, status));
        }
    }

    /**
     * @see BluetoothGattCallback#onConnectionStateChange(BluetoothGatt, int, int)
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        Handler handler = mHandler;
        if (handler != null) {
            handler.post(() -> mCallback.onConnectionStateChange(gatt, status, newState));
        }
    }

    /**
     * @see BluetoothGattCallback#onServicesDiscovered(BluetoothGatt, int)
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        Handler handler = mHandler;
        if (handler != null) {
            handler.post(() -> mCallback.onServicesDiscovered(gatt, status));
        }
    }

    /**
     * @see BluetoothGattCallback#onCharacteristicRead(BluetoothGatt, BluetoothGattCharacteristic, int)
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        Handler handler = mHandler;
        if (handler != null) {
            handler.post(() -> mCallback.onCharacteristicRead(gatt, characteristic, status));
        }
    }

    /**
     * @see BluetoothGattCallback#onCharacteristicWrite(BluetoothGatt, BluetoothGattCharacteristic, int)
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        Handler handler = mHandler;
        if (handler != null) {
            handler.post(() -> mCallback.onCharacteristicWrite(gatt, characteristic, status));
        }
    }

    /**
     * @see BluetoothGattCallback#onCharacteristicChanged(BluetoothGatt, BluetoothGattCharacteristic)
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        // Read on the calling thread before posting, because a later notification can change the
        // characteristic before the posted code runs.
        byte[] valueCached = characteristic.getValue();
        Handler handler = mHandler;
        if (handler != null) {
            handler.post(() -> {
                // The cached callback runs first. The plain one follows and reads the
                // characteristic as it is when it runs.
                mCallback.onCharacteristicChangedCached(gatt, characteristic, valueCached);
                mCallback.onCharacteristicChanged(gatt, characteristic);
            });
        }
    }

    /**
     * @see BluetoothGattCallback#onDescriptorRead(BluetoothGatt, BluetoothGattDescriptor, int)
     */
    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);
        Handler handler = mHandler;
        if (handler != null) {
            handler.post(() -> mCallback.onDescriptorRead(gatt, descriptor, status));
        }
    }

    /**
     * @see BluetoothGattCallback#onDescriptorWrite(BluetoothGatt, BluetoothGattDescriptor, int)
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        Handler handler = mHandler;
        if (handler != null) {
            handler.post(() -> mCallback.onDescriptorWrite(gatt, descriptor, status));
        }
    }

    /**
     * @see BluetoothGattCallback#onReliableWriteCompleted(BluetoothGatt, int)
     */
    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        super.onReliableWriteCompleted(gatt, status);
        Handler handler = mHandler;
        if (handler != null) {
            handler.post(() -> mCallback.onReliableWriteCompleted(gatt, status));
        }
    }

    /**
     * @see BluetoothGattCallback#onReadRemoteRssi(BluetoothGatt, int, int)
     */
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        Handler handler = mHandler;
        if (handler != null) {
            handler.post(() -> mCallback.onReadRemoteRssi(gatt, rssi, status));
        }
    }

    /**
     * @see BluetoothGattCallback#onMtuChanged(BluetoothGatt, int, int)
     */
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        Handler handler = mHandler;
        if (handler != null) {
            handler.post(() -> mCallback.onMtuChanged(gatt, mtu, status));
        }
    }
}

package com.hp.lpp.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * One RFCOMM socket: either connected here to a device's service UUID, or accepted elsewhere and
 * handed in. Reads on its own thread and hands each chunk read to the listener. Status changes and
 * data reach the listener one at a time, never overlapping.
 */
public class RfcommClient {
    private static final String LOG_TAG = "RfcommClient";

    private static final int READ_BUFFER_SIZE = 1024;
    private static final int MAX_CONNECT_ATTEMPTS = 3;
    private static final long CONNECT_RETRY_DELAY = 300;

    public enum Status {
        /** An accepted socket that connect() has not started reading yet. */
        INITIALIZING,
        CONNECTING,
        /** Connecting a secure socket to a device that is not bonded, so the stack pairs first. */
        PAIRING,
        CONNECTED,
        DISCONNECTED
    }

    public interface RfcommListener {
        void onStatusChanged(RfcommClient client, Status status);

        /**
         * An exception thrown here ends the connection.
         */
        void onData(RfcommClient client, byte[] data) throws IOException;
    }

    private final BluetoothDevice device;
    private final UUID uuid;
    private final RfcommListener listener;
    private final boolean retry;
    private final boolean secure;

    /**
     * Guards socket and generation, and serializes every listener call.
     */
    private final Object lock = new Object();
    private final Object writeLock = new Object();
    private volatile Status status;
    private BluetoothSocket socket;
    /**
     * Bumped when a connection ends, so a thread of an ended connection neither reports nor
     * delivers anything.
     */
    private int generation;

    /**
     * @param retry  make up to MAX_CONNECT_ATTEMPTS tries, each with a new socket, before reporting
     *               DISCONNECTED
     * @param secure use an authenticated, encrypted socket (the device gets bonded), else an
     *               insecure one
     */
    public RfcommClient(BluetoothDevice device, UUID uuid, RfcommListener listener, boolean retry, boolean secure) {
        this.device = device;
        this.uuid = uuid;
        this.listener = listener;
        this.retry = retry;
        this.secure = secure;
        this.status = Status.DISCONNECTED;
    }

    /**
     * Takes a socket that is already connected; connect() starts reading it. It can't be reopened
     * once it is closed.
     */
    public RfcommClient(BluetoothSocket socket, RfcommListener listener) {
        this.device = null;
        this.uuid = null;
        this.listener = listener;
        this.retry = false;
        this.secure = false;
        this.socket = socket;
        this.status = Status.INITIALIZING;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Starts connecting, or reading an accepted socket. Ignored while connecting or connected.
     */
    public void connect() {
        synchronized (lock) {
            final int gen = generation;
            if (device == null) {
                if (status != Status.INITIALIZING) {
                    Log.d(LOG_TAG, "Accepted socket is " + status + ", not starting it");
                    return;
                }
                final BluetoothSocket accepted = socket;
                setStatusLocked(Status.CONNECTED);
                startThread(() -> readLoop(accepted, gen));
            } else {
                if (status != Status.DISCONNECTED) {
                    Log.d(LOG_TAG, "Already " + status);
                    return;
                }
                setStatusLocked(Status.CONNECTING);
                startThread(() -> connectAndRead(gen));
            }
        }
    }

    /**
     * Closes the socket and reports DISCONNECTED right away; the reading thread ends quietly.
     */
    public void disconnect() {
        synchronized (lock) {
            if (status == Status.DISCONNECTED) {
                return;
            }
            endLocked();
        }
    }

    /**
     * Writes all length bytes from offset, or, if the write fails, closes the connection, which
     * reports DISCONNECTED. Bytes written while not connected are dropped.
     */
    public void writeEnsured(byte[] bytes, int offset, int length) {
        BluetoothSocket target;
        int gen;
        synchronized (lock) {
            target = socket;
            gen = generation;
            if (status != Status.CONNECTED || target == null) {
                Log.w(LOG_TAG, "Not connected, dropping " + length + " bytes");
                return;
            }
        }
        try {
            synchronized (writeLock) {
                OutputStream out = target.getOutputStream();
                out.write(bytes, offset, length);
                out.flush();
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Write failed", e);
            end(gen);
        }
    }

    private void startThread(Runnable runnable) {
        Thread thread = new Thread(runnable, LOG_TAG);
        thread.setDaemon(true);
        thread.start();
    }

    private void connectAndRead(int gen) {
        BluetoothSocket connected = null;
        for (int attempt = 1; connected == null; attempt++) {
            BluetoothSocket candidate = null;
            try {
                cancelDiscovery();
                setStatus(secure && device.getBondState() != BluetoothDevice.BOND_BONDED ? Status.PAIRING : Status.CONNECTING, gen);
                candidate = secure ? device.createRfcommSocketToServiceRecord(uuid) : device.createInsecureRfcommSocketToServiceRecord(uuid);
                synchronized (lock) {
                    if (gen != generation) {
                        closeQuietly(candidate);
                        return;
                    }
                    // Kept before connect() so that disconnect() can close it to end a blocked connect.
                    socket = candidate;
                }
                candidate.connect();
                connected = candidate;
            } catch (IOException | SecurityException e) {
                Log.e(LOG_TAG, "Connect attempt " + attempt + " failed", e);
                closeQuietly(candidate);
                if (!retry || attempt >= MAX_CONNECT_ATTEMPTS) {
                    end(gen);
                    return;
                }
                try {
                    Thread.sleep(CONNECT_RETRY_DELAY);
                } catch (InterruptedException interrupted) {
                    end(gen);
                    return;
                }
            }
        }
        setStatus(Status.CONNECTED, gen);
        readLoop(connected, gen);
    }

    private void readLoop(BluetoothSocket source, int gen) {
        byte[] buffer = new byte[READ_BUFFER_SIZE];
        try {
            InputStream in = source.getInputStream();
            int count;
            while ((count = in.read(buffer)) >= 0) {
                if (count == 0) {
                    continue;
                }
                synchronized (lock) {
                    if (gen != generation) {
                        return;
                    }
                    listener.onData(this, Arrays.copyOf(buffer, count));
                }
            }
            Log.d(LOG_TAG, "Connection closed by the device");
        } catch (IOException | RuntimeException e) {
            Log.d(LOG_TAG, "Read ended: " + e.getMessage());
        }
        end(gen);
    }

    private void cancelDiscovery() {
        // A running discovery slows an RFCOMM connect down a lot.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            if (adapter != null) {
                adapter.cancelDiscovery();
            }
        } catch (SecurityException e) {
            // Without the scan permission this app can't have started a discovery either.
            Log.d(LOG_TAG, "Can't cancel discovery: " + e.getMessage());
        }
    }

    private void setStatus(Status newStatus, int gen) {
        synchronized (lock) {
            if (gen == generation) {
                setStatusLocked(newStatus);
            }
        }
    }

    /**
     * Ends the connection of that generation, if it is still the current one.
     */
    private void end(int gen) {
        synchronized (lock) {
            if (gen == generation) {
                endLocked();
            }
        }
    }

    private void endLocked() {
        generation++;
        closeQuietly(socket);
        socket = null;
        setStatusLocked(Status.DISCONNECTED);
    }

    private void setStatusLocked(Status newStatus) {
        if (status != newStatus) {
            status = newStatus;
            listener.onStatusChanged(this, newStatus);
        }
    }

    private static void closeQuietly(BluetoothSocket toClose) {
        if (toClose != null) {
            try {
                toClose.close();
            } catch (IOException e) {
                Log.w(LOG_TAG, "Close failed", e);
            }
        }
    }
}

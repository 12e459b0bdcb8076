/*
 * Plays the printer at the far end of a BTC controller's RFCOMM socket, writing reply frames into
 * its input stream and reading request frames from its output stream. Setup connects and answers
 * the first request; each test then queues requests and checks that one is sent at a time, that
 * only matching replies complete them, and that timeouts and a dropped link fail them. Every
 * callback is logged to events, and waitFor idles the main looper so that callbacks posted there
 * run.
 */
package com.hp.lpp.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.hp.lpp.exception.HPLPPException;
import com.hp.lpp.message.BaseMessage;
import com.hp.lpp.message.DropJobRequestMessage;
import com.hp.lpp.message.MessageListener;
import com.hp.lpp.message.MessageQueueItem;
import com.hp.lpp.message.TriggerActionRequestMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Drives a BTC controller through the RFCOMM socket streams, the test playing the printer.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {
    /**
     * Callback log in arrival order; record adds "off main" after any entry logged away from the
     * main looper.
     */
    private final List<String> events = new ArrayList<>();
    private BluetoothSocket socket;
    private Controller controller;

    @Before
    public void connectAndConfigure() throws Exception {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // The shadow hands every caller the same socket, so this is the printer's end of it
        socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        controller = new Controller(RuntimeEnvironment.getApplication(), device, new Controller.ConnectionListener() {
            public void onConnectedStateChanged(TransportInterface.ConnectedState state) {
                record("state " + state);
            }

            public void onConnSetupComplete(int mtu) {
                record("setup " + mtu);
            }

            public void onError(Exception e) {
                record("error " + e.getMessage());
            }

            public void sendAnalyticsEvent(String category, String event, String label) {
            }
        }, message -> record("event " + message.getEventCode()), TransportInterface.Mode.BTC);
        controller.connect();
        assertEquals(0x02, nextRequest()[0]);
        // The last two payload bytes give the size checked below: 1 * 256 + 44 = 300.
        reply(0x82, 0, 1, 2, 3, 4, 5, 6, 0, 0, 1, 44);
        waitFor(() -> events.contains("setup 300"));
        assertEquals(300, controller.getTargetMaxMessageSize());
        // CONNECTED is logged just before setup completes.
        assertEquals("state CONNECTED", events.get(events.size() - 2));
    }

    /**
     * Closing the feeder ends the stream the controller reads, which drops any link a test left
     * open.
     */
    @After
    public void closeLink() throws Exception {
        shadowOf(socket).getInputStreamFeeder().close();
    }

    @Test
    public void sendsOneRequestAtATimeAndMatchesReplies() throws Exception {
        controller.queueMessage(item(new TriggerActionRequestMessage((short) 1), "trigger"));
        controller.queueMessage(item(new DropJobRequestMessage((short) 7), "drop"));
        // Only the first queued request goes out; the second stays queued until the first is
        // answered.
        assertEquals(0x40, nextRequest()[0]);
        assertEquals(0, shadowOf(socket).getOutputStreamSink().available());

        // The replies here carry the request code plus 0x80 (0x40 to 0xC0, 0x26 to 0xA6), so 0xA6
        // does not match the trigger in flight.
        reply(0xA6, 0); // not the reply to the request in flight: dropped
        // The reply in three reads: header, then the payload a byte at a time
        replyInChunks(new byte[]{0x48, 0x50, 0x2B, 1, 2}, new byte[]{(byte) 0xC0}, new byte[]{0});
        waitFor(() -> events.contains("trigger ok"));
        // With the trigger answered, the queued drop is sent.
        assertEquals(0x26, nextRequest()[0]);

        // A nonzero second payload byte fails the request, and its value becomes the error code.
        reply(0xA6, 0x05);
        waitFor(() -> events.contains("drop failed 5"));
        // Neither a success for the failed drop nor a callback off the main looper.
        assertTrue(events.toString(), events.stream().noneMatch(e -> e.startsWith("drop ok") || e.equals("off main")));
    }

    @Test
    public void aFrameTooBigForTheBufferIsDroppedAndTheNextIsRead() throws Exception {
        controller.queueMessage(item(new TriggerActionRequestMessage((short) 1), "trigger"));
        nextRequest();
        // A 2 in the fourth byte makes the length two bytes wide: 6000 >> 8 = 23 and 23 * 256 +
        // 112 = 6000, so the frame is 6 + 6000 = 6006 bytes.
        byte[] big = new byte[6006];  // a 6000-byte payload of zeros
        System.arraycopy(new byte[]{0x48, 0x50, 0x2B, 2, 6000 >> 8, (byte) 6000}, 0, big, 0, 6);
        replyInChunks(big);
        // The reply after the oversized frame must still be read and matched.
        reply(0xC0, 0);
        waitFor(() -> events.contains("trigger ok"));
    }

    @Test
    public void requestTimesOutThenTheNextIsSent() throws Exception {
        MessageQueueItem slow = item(new TriggerActionRequestMessage((short) 1), "slow");
        slow.setTimeout(1000);
        controller.queueMessage(slow);
        controller.queueMessage(item(new DropJobRequestMessage((short) 7), "drop"));
        nextRequest();
        // The timeout runs on the main looper's clock: nothing fires at 999 ms, and the failure
        // with code 0 comes at 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertTrue(events.stream().noneMatch(e -> e.startsWith("slow")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(events.toString(), events.contains("slow failed 0"));
        assertEquals(0x26, nextRequest()[0]);
    }

    @Test
    public void targetEventsGoToTheMessageListenerAndADropFailsPendingRequests() throws Exception {
        // A 0x7F payload is not a reply; the listener gets its second byte, 3, as the event code.
        reply(0x7F, 3, 1);
        waitFor(() -> events.contains("event 3"));

        controller.queueMessage(item(new TriggerActionRequestMessage((short) 1), "trigger"));
        controller.queueMessage(item(new DropJobRequestMessage((short) 7), "drop"));
        nextRequest();
        // Ending the input stream drops the link, and both the request in flight and the queued
        // one fail with code 0.
        shadowOf(socket).getInputStreamFeeder().close();
        waitFor(() -> events.contains("state DISCONNECTED") && events.contains("trigger failed 0") && events.contains("drop failed 0"));

        // A request queued after the drop fails at once with code 0 instead of waiting.
        controller.queueMessage(item(new TriggerActionRequestMessage((short) 2), "late"));
        waitFor(() -> events.contains("late failed 0"));
        assertTrue(events.toString(), !events.contains("off main"));
    }

    private void record(String event) {
        events.add(event);
        if (Looper.myLooper() != Looper.getMainLooper()) {
            events.add("off main");
        }
    }

    /**
     * Wraps the request so that its success or its HPLPPException error code is logged under the
     * given name.
     */
    private MessageQueueItem item(BaseMessage request, String name) {
        return new MessageQueueItem(request, new MessageListener() {
            public void onData(BaseMessage message) {
                record(name + " ok");
            }

            public void onError(Exception e) {
                record(name + " failed " + ((HPLPPException) e).getErrorCode());
            }
        });
    }

    /**
     * @return the payload of the next frame the controller wrote
     */
    private byte[] nextRequest() throws Exception {
        // The controller's writes arrive here; polling until the five header bytes are there
        // avoids a blocking read.
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        waitFor(() -> {
            try {
                return sink.available() >= 5;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        byte[] header = sink.readNBytes(5);
        assertEquals(0x48, header[0]);
        // Every request frame uses the one-byte length form, read from the fifth header byte.
        assertEquals(1, header[3]);
        return sink.readNBytes(header[4] & 0xFF);
    }

    private void reply(int... payload) throws Exception {
        byte[] frame = new byte[payload.length + 5];
        frame[0] = 0x48;
        frame[1] = 0x50;
        frame[2] = 0x2B;
        frame[3] = 1;
        frame[4] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            frame[i + 5] = (byte) payload[i];
        }
        replyInChunks(frame);
    }

    /**
     * Writes each chunk once the controller has read the one before, so each is a read of its own.
     */
    private void replyInChunks(byte[]... chunks) throws Exception {
        // Waiting until the controller has read each chunk keeps the next write from merging into
        // the same read.
        OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        InputStream appSide = socket.getInputStream();
        for (byte[] chunk : chunks) {
            feeder.write(chunk);
            feeder.flush();
            waitFor(() -> {
                try {
                    return appSide.available() == 0;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            });
        }
    }

    /**
     * Polls every 5 ms for up to 5 seconds, idling the main looper between checks so that
     * callbacks and timeouts posted there run.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

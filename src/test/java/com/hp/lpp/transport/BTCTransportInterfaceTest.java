package com.hp.lpp.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.message.BaseMessage;
import com.hp.lpp.message.PrintStartResponseMessage;
import com.hp.lpp.message.TargetEventMessage;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BTCTransportInterfaceTest {

    private final List<BaseMessage> messages = new ArrayList<>();
    private final List<Exception> errors = new ArrayList<>();

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return data;
    }

    /** Frames split inside the header and inside the payload are put back together; a bad frame is reported and skipped. */
    @Test
    public void framesSplitAcrossChunksAreReassembled() throws Exception {
        BTCTransportInterface transport = new BTCTransportInterface(RuntimeEnvironment.getApplication(),
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"),
                new TransportInterfaceListener() {
                    @Override
                    public void onStatusChanged(TransportInterface.ConnectedState state) {
                    }

                    @Override
                    public void onMessage(BaseMessage message) {
                        messages.add(message);
                    }

                    @Override
                    public void onError(Exception e) {
                        errors.add(e);
                    }

                    @Override
                    public void sendAnalyticsEvent(String category, String action, String label) {
                    }
                });
        RfcommClient client = (RfcommClient) field(transport, "rFcommClient");
        RfcommClient.RfcommListener reader = (RfcommClient.RfcommListener) field(client, "listener");

        reader.onData(client, bytes(0x48, 0x50));
        reader.onData(client, bytes(0x2B, 0x01, 0x05, 0xA0, 0x00, 0x03));
        assertTrue(messages.isEmpty());
        reader.onData(client, bytes(0x01, 0x02,
                0x48, 0x50, 0x2B, 0x01, 0x04, 0x7F, 0x0A, 0x00, 0x01,
                0x48, 0x50, 0x2B, 0x01, 0x01, 0x55));

        assertEquals(2, messages.size());
        PrintStartResponseMessage start = (PrintStartResponseMessage) messages.get(0);
        assertEquals(3, start.getFileHandle());
        assertEquals(0x0102, start.getJobID());
        assertEquals(0x0A, ((TargetEventMessage) messages.get(1)).getEventCode());
        assertEquals(1, errors.size());
        assertTrue(errors.get(0) instanceof DeserializeParseException);
    }
}

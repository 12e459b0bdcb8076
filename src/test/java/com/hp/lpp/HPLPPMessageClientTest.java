/*
 * Exercises the printer library's client, BLE transport, controller, scanner and daisy-chain
 * helper against a FakePrinter, in groups from connecting (L1) to events and scanning (L8). Most
 * tests call connect to build an HPLPPMessageClient wired to listener. The listener records what
 * it hears as strings in events, with progress kept apart. Tests then compare those strings, or
 * the FakePrinter's requests, actions and stored data, with exact expectations. Each asynchronous
 * call goes through call, which turns its callback into a returned result or error by polling with
 * waitFor. leave resets the three global override options and disconnects the client, so no test's
 * settings or link reach the next.
 */
package com.hp.lpp;

import static com.dorlaro.standin.FakePrinter.waitFor;
import static com.hp.lpp.HPLPPMessageClient.Operation.PRINT;
import static com.hp.lpp.HPLPPMessageClient.Operation.UPDATE;
import static com.hp.lpp.transport.TransportInterface.ConnectedState.CONNECTED;
import static com.hp.lpp.transport.TransportInterface.ConnectedState.DISCONNECTED;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.dorlaro.standin.FakePrinter;
import com.hp.lpp.HPLPPMessageClient.DeletionStatus;
import com.hp.lpp.HPLPPMessageClient.HPLPPCallback;
import com.hp.lpp.HPLPPMessageClient.Operation;
import com.hp.lpp.message.DaisyChainingRequestHelper;
import com.hp.lpp.message.BaseMessage;
import com.hp.lpp.message.BaseMessage.CommandCode;
import com.hp.lpp.message.DropJobRequestMessage;
import com.hp.lpp.message.FileWriteRequestMessage;
import com.hp.lpp.message.ReadStatusResponseMessage;
import com.hp.lpp.message.ReadSystemAttributeResponseMessage;
import com.hp.lpp.message.ReadSystemConfigResponseMessage;
import com.hp.lpp.message.SetTimeRequestMessage;
import com.hp.lpp.message.TriggerActionRequestMessage;
import com.hp.lpp.message.model.DeviceSupportHelper;
import com.hp.lpp.message.model.FeatureTable;
import com.hp.lpp.message.model.JobProperty;
import com.hp.lpp.message.model.JobPropertyFields;
import com.hp.lpp.message.model.StatusFields;
import com.hp.lpp.message.model.SystemAttribute;
import com.hp.lpp.message.model.SystemAttributeFields;
import com.hp.lpp.message.model.SystemConfig;
import com.hp.lpp.message.model.SystemConfigAttribute;
import com.hp.lpp.message.model.TargetEvent;
import com.hp.lpp.message.model.TargetEventIdentifier;
import com.hp.lpp.message.model.TriggerActionIdentifier;
import com.hp.lpp.message.model.UpdateTimingIdentifier;
import com.hp.lpp.message.model.UpdateTypeIdentifier;
import com.hp.lpp.message.model.VirtualReport;
import com.hp.lpp.scan.BLEScanner;
import com.hp.lpp.scan.BLEScannerResult;
import com.hp.lpp.scan.HPLPPAdRecord;
import com.hp.lpp.transport.BLETransportInterface;
import com.hp.lpp.transport.Controller;
import com.hp.lpp.transport.TransportInterface;
import com.hp.lpp.transport.TransportInterfaceListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

/**
 * The printer library's public calls as a caller makes them, against the printer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HPLPPMessageClientTest {
    /** Big enough that a transfer is still running when the test acts on it. */
    private static final int LARGE = 1 << 16;

    /** What the listener heard, progress aside. */
    private final List<String> events = new ArrayList<>();
    /**
     * Each progress callback adds its operation here; underway counts these entries to tell that a
     * transfer is moving.
     */
    private final List<Operation> progress = new ArrayList<>();
    /** The onboarding state the listener heard last. */
    private volatile TransportInterface.OnboardingState onboarding;
    /**
     * Each callback is turned into a string such as "job 1" or "paused PRINT". Tests compare these
     * with exact lists, so the wording here and in the expectations must match.
     */
    private final HPLPPMessageClient.HPLPPListener listener = new HPLPPMessageClient.HPLPPListener() {
        public void onConnectedStateChanged(TransportInterface.ConnectedState state) {
            events.add("state " + state);
        }

        public void onBluetoothStackError(Exception e) {
            events.add("stack error");
        }

        public void onTargetEvent(TargetEvent event) {
            // The payload is joined as text, so an event with no payload shows as "null", as the
            // event tests expect.
            events.add("event " + event.getIdentifier() + " " + event.getPayload());
        }

        public void onOperationCompleted(Operation type) {
            events.add("completed " + type);
        }

        public void onOperationProgress(Operation type, float done) {
            progress.add(type);
        }

        public void onOperationPaused(Operation type) {
            events.add("paused " + type);
        }

        public void onOperationError(Operation type, Exception e) {
            events.add("error " + type);
        }

        public void onConnectionFull() {
            events.add("full");
        }

        public void onPrintJobCreated(Short jobID) {
            events.add("job " + jobID);
        }

        public void onOnboardingStateChanged(TransportInterface.OnboardingState state) {
            // Only the latest onboarding state is kept, and it is volatile so the test thread
            // reads the value the listener last wrote.
            onboarding = state;
        }

        public void sendAnalyticsEvent(String category, String event, String label) {
        }
    };
    private FakePrinter printer;
    private HPLPPMessageClient client;

    @Before
    public void printerIsOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The second constructor argument is the BLE address and the third the classic address;
        // reverseConnect passes the same address for both.
        printer = new FakePrinter("Pocket Printer", "C0:FF:EE:19:94:40", "C0:FF:EE:19:94:41");
    }

    @After
    public void leave() throws Exception {
        // The options are a process-wide singleton, so each is reset after every test whether or
        // not that test set it.
        HPLPPOverrideOptions.getInstance().setHPLPPForceReverseConnect(false);
        HPLPPOverrideOptions.getInstance().setHPLPPForceStayOnBLE(false);
        HPLPPOverrideOptions.getInstance().setHplppForceFullCompliance(false);
        if (client != null) {
            client.disconnect();
            idle();
        }
        printer.close();
    }

    // L1 connect and disconnect

    @Test
    @Config(shadows = FakePrinter.Adapter.class)
    public void reverseConnectTakesThePrintersConnectionBack() throws Exception {
        // a dual-mode printer: its classic address is known from the start
        printer = new FakePrinter("Pocket Printer", "C0:FF:EE:19:94:42", "C0:FF:EE:19:94:42");
        // With reverse connect forced and a host MAC given, the printer is expected to record
        // exactly one reconnect action naming that MAC.
        HPLPPOverrideOptions.getInstance().setHPLPPForceReverseConnect(true);
        connect(new FeatureTable(), "0A:0B:0C:0D:0E:0F");
        assertEquals(asList("RECONNECT 0A:0B:0C:0D:0E:0F"), printer.actions);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));  // BLE is dropped, the link back stays
        // This status read goes over the classic link, as the last entry shows. Unlike the default
        // path, the BLE setup here makes no READ_SYS_ATTR_REQ.
        assertEquals(87, (int) readStatus().getBatteryLevel());
        assertEquals(asList("BLE IF_CONFIG_REQ", "BLE READ_STATUS_REQ", "BLE READ_SYS_CONFIG_REQ", "BLE IF_CTRL_REQ",
                "BTC BTC_IF_CONFIG_REQ", "BTC READ_STATUS_REQ"), printer.requests);
        assertEquals(CONNECTED, client.getConnectedState());
        printer.sendEvent(TargetEventIdentifier.PRINT_TIMEOUT);  // over the link back
        waitFor(() -> events.contains("event PRINT_TIMEOUT null"));
    }

    @Test
    public void stayOnBlePairsAndKeepsBleAsTheMainLink() throws Exception {
        // With BLE forced as the main link, every request goes over BLE, including the later
        // status read, and no classic config request is made.
        HPLPPOverrideOptions.getInstance().setHPLPPForceStayOnBLE(true);
        connect(new FeatureTable(), null);
        assertEquals(87, (int) readStatus().getBatteryLevel());
        assertEquals(asList("BLE IF_CONFIG_REQ", "BLE READ_STATUS_REQ", "BLE READ_SYS_CONFIG_REQ", "BLE READ_SYS_ATTR_REQ",
                "BLE IF_CTRL_REQ", "BLE READ_STATUS_REQ"), printer.requests);
        assertEquals(TransportInterface.OnboardingState.READY, onboarding);
        // After the broken message, the client must still decode the next whole event.
        printer.sendBlePackets(new byte[]{1, 0x7F}, new byte[]{(byte) 0x83, 0});  // packet 2 of 3 lost
        printer.sendEvent(TargetEventIdentifier.PRINT_TIMEOUT);
        waitFor(() -> events.contains("event PRINT_TIMEOUT null"));
        // A partial packet is left pending when the link is dropped. The same client must still
        // reach CONNECTED on a new connect.
        printer.sendBlePackets(new byte[]{1, 0x7F});  // the link drops amid a message, then comes back
        client.disconnect();
        waitFor(() -> client.getConnectedState() == DISCONNECTED);
        client.connect();
        waitFor(() -> client.getConnectedState() == CONNECTED);
    }

    @Test
    public void bleMessagesSentBackToBackReachThePrinterWhole() throws Exception {
        // The list is synchronized because replies arrive on a callback thread while waitFor polls
        // its size from the test thread.
        List<Object> replies = Collections.synchronizedList(new ArrayList<>());
        // The transport is driven directly, with no client, so the printer's log shows only what
        // the transport itself sends.
        BLETransportInterface ble = new BLETransportInterface(RuntimeEnvironment.getApplication(), printer.bleDevice,
                new TransportInterfaceListener() {
                    public void onStatusChanged(TransportInterface.ConnectedState state) {
                    }

                    public void onMessage(BaseMessage message) {
                        replies.add(message);
                    }

                    public void onError(Exception e) {
                    }

                    public void sendAnalyticsEvent(String category, String action, String label) {
                    }
                });
        ble.connect();
        waitFor(() -> ble.getConnectedState() == CONNECTED);
        FileWriteRequestMessage write = new FileWriteRequestMessage();
        write.setFileData(new byte[400], 0, 400);  // three packets
        synchronized (printer) {  // the printer takes no packet but the first before both are sent
            ble.sendMessage(write);
            ble.sendMessage(new SetTimeRequestMessage(0, 0));
        }
        // Both replies arrive, and the printer logged both requests whole and in the order sent.
        // They follow the interface config request that the transport makes when it connects.
        waitFor(() -> replies.size() == 2);
        assertEquals(asList("BLE IF_CONFIG_REQ", "BLE FILE_WRITE_REQ", "BLE SET_TIME_REQ"), printer.requests);
        ble.disconnect();
    }

    @Test
    public void fullPrinterIsReportedAndBleDropped() throws Exception {
        printer.status.put(StatusFields.NUMBER_OF_HOSTS, 3L);  // its threshold is 3
        // The client is built without a host MAC, through the four-argument constructor.
        client = new HPLPPMessageClient(RuntimeEnvironment.getApplication(), new HPLPPBluetoothDevice(printer.bleDevice),
                new DeviceSupportHelper(new FeatureTable()), listener);
        client.connect();
        waitFor(() -> events.contains("full") && client.getConnectedState() == DISCONNECTED);
        // The requests stop after the system config read, the read that carries the hosts
        // threshold, and no interface control follows.
        assertEquals(asList("BLE IF_CONFIG_REQ", "BLE READ_STATUS_REQ", "BLE READ_SYS_CONFIG_REQ"), printer.requests);
    }

    @Test
    public void bleSetupThatFailsDropsBleAndNoHostsThresholdMeansNoLimit() throws Exception {
        // Three BLE setup failures are tried in turn, each undone before the next: notifications
        // failing, the status read refused, and the config read refused. Each must end with the
        // listener hearing DISCONNECTED.
        client = new HPLPPMessageClient(RuntimeEnvironment.getApplication(), new HPLPPBluetoothDevice(printer.bleDevice),
                new DeviceSupportHelper(new FeatureTable()), listener);
        printer.notificationStatus = BluetoothGatt.GATT_FAILURE;
        connectUntilDropped();
        printer.notificationStatus = BluetoothGatt.GATT_SUCCESS;
        printer.refused.add(CommandCode.READ_STATUS_REQ);
        connectUntilDropped();
        printer.refused.remove(CommandCode.READ_STATUS_REQ);
        printer.refused.add(CommandCode.READ_SYS_CONFIG_REQ);
        connectUntilDropped();
        printer.refused.clear();
        // With the hosts threshold removed from the config, connecting must succeed.
        printer.config.remove(SystemConfigAttribute.HOSTS_THRESHOLD);
        client.connect();
        waitFor(() -> client.getConnectedState() == CONNECTED);
    }

    @Test
    public void disconnectIsReportedAndTheClientConnectsAgain() throws Exception {
        connect(new FeatureTable(), null);
        client.disconnect();
        waitFor(() -> client.getConnectedState() == DISCONNECTED);
        // The disconnect must be the last thing the listener heard.
        assertEquals("state DISCONNECTED", events.get(events.size() - 1));
        // fetchHostMac answers with an error while disconnected; call returns that exception
        // because the value is null.
        assertEquals("Not connected", ((Throwable) call(client::fetchHostMac)).getMessage());
        // The same client connects again and must serve a status read.
        client.connect();
        waitFor(() -> client.getConnectedState() == CONNECTED);
        assertEquals(87, (int) readStatus().getBatteryLevel());
    }

    // L2 print

    @Test
    public void pausePrintAndPauseTransferStopTheRunningPrint() throws Exception {
        connect(new FeatureTable(), null);
        // Each print sends LARGE bytes, so progress is reported before it ends. pausePrint stops
        // the first print and pauseTransfer the second, giving jobs 1 and 2, each paused, with no
        // file completed.
        client.print(new HPLPPPrintParameters(new byte[LARGE]));
        underway(PRINT);
        assertNull(call(client::pausePrint));
        client.print(new HPLPPPrintParameters(new byte[LARGE]));
        underway(PRINT);
        assertNull(call(client::pauseTransfer));
        readStatus();  // the writes queued before the pauses are answered by now
        assertEquals(asList("job 1", "paused PRINT", "job 2", "paused PRINT"), heard());
        assertTrue(printer.receivedFiles.isEmpty());
    }

    @Test
    public void printDuringAnUpdatePausesTheUpdateFirst() throws Exception {
        connect(new FeatureTable(), null);
        // The update is underway when the prints start. The expected order is: the update paused,
        // one print error, then job 1 created and completed. The received file is the seven
        // picture bytes, which begin and end with JPEG's start and end markers.
        client.update(new HPLPPUpdateParameters(new byte[LARGE], UpdateTypeIdentifier.BACKGROUND));
        underway(UPDATE);
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        client.print(new HPLPPPrintParameters(picture));
        client.print(new HPLPPPrintParameters(picture));  // its pause finds the update paused already
        waitFor(() -> events.contains("completed PRINT"));
        assertEquals(asList("paused UPDATE", "error PRINT", "job 1", "completed PRINT"), heard());
        assertArrayEquals(picture, printer.receivedFiles.get(0));
    }

    // L3 firmware update

    @Test
    public void pausedUpdateResumesFromThePrintersOffsetThenApplies() throws Exception {
        connect(new FeatureTable(), null);
        byte[] image = new byte[LARGE];
        // Random bytes from a fixed seed, so any byte written at the wrong offset would change the
        // file the printer assembles.
        new Random(3).nextBytes(image);
        HPLPPUpdateParameters update = new HPLPPUpdateParameters(image, UpdateTypeIdentifier.BACKGROUND);
        client.update(update);
        underway(UPDATE);
        assertNull(call(client::pauseUpdate));
        // the printer tells how far it got and takes writes only from there
        client.update(update);
        waitFor(() -> events.contains("completed UPDATE"));
        assertEquals(asList("paused UPDATE", "completed UPDATE"), heard());
        assertArrayEquals(image, printer.receivedFiles.get(0));

        // The CRC32 of the image plus one is refused with error 12, and the exact value is
        // accepted. Casting the long to int keeps its low 32 bits, which the printer compares.
        CRC32 crc = new CRC32();
        crc.update(image);
        Throwable refused = (Throwable) call(cb -> client.applyUpdate(
                new HPLPPApplyUpdateParameters(UpdateTimingIdentifier.NEXT_POWER_CYCLE, (int) crc.getValue() + 1), cb));
        assertEquals("UPDATE_APPLY_REQ failed with error 12", refused.getMessage());
        assertNull(call(cb -> client.applyUpdate(
                new HPLPPApplyUpdateParameters(UpdateTimingIdentifier.NEXT_POWER_CYCLE, (int) crc.getValue()), cb)));
        // Only the accepted apply reaches the printer's actions.
        assertEquals(asList("APPLY 2"), printer.actions);
    }

    // L4 status, attributes, configuration

    @Test
    public void writtenAttributesAndSettingsReadBackThroughTheByteOverloads() throws Exception {
        connect(new FeatureTable(), null);
        // Values are written through the typed calls and read back through the byte-array
        // overloads, with field ids taken from getValue.
        call(cb -> client.writeSystemAttributes(new SystemAttribute(SystemAttributeFields.CUSTOM_NAME, "Kitchen"), cb));
        call(cb -> client.writeSystemConfiguration(new SystemConfig()
                .set(SystemConfigAttribute.SLEEP_TIMER, 10).set(SystemConfigAttribute.USER_COLOR, 0xFF8000), cb));

        assertEquals("Kitchen", printer.attributes.get(SystemAttributeFields.CUSTOM_NAME));
        ReadSystemAttributeResponseMessage attributes = (ReadSystemAttributeResponseMessage) call(cb -> client.readSystemAttributes(
                new byte[]{SystemAttributeFields.SOFTWARE_VERSION.getValue()}, cb));
        assertEquals("1.4.2", attributes.getSoftwareVersion());
        ReadSystemConfigResponseMessage config = (ReadSystemConfigResponseMessage) call(cb -> client.readSystemConfiguration(
                new byte[]{SystemConfigAttribute.SLEEP_TIMER.getValue(), SystemConfigAttribute.USER_COLOR.getValue()}, cb));
        assertEquals(asList(10, 0xFF8000), asList(config.getSleepTimer(), config.getUserColor()));
        ReadStatusResponseMessage status = (ReadStatusResponseMessage) call(cb -> client.readAvailableStatus(
                new byte[]{StatusFields.BATTERY_LEVEL.getValue(), StatusFields.NUMBER_OF_HOSTS.getValue()}, cb));
        assertEquals(asList(87, 1), asList(status.getBatteryLevel(), status.getNumberOfHosts()));
    }

    // L5 feature table and support checks

    @Test
    public void featureTableIsDiscoveredOnceThenReusedAndFullComplianceOverridesIt() throws Exception {
        // asked is the number of requests made while connecting, so since(asked) holds only the
        // requests this test causes.
        int asked = connect(new FeatureTable(), null);
        // An empty table supports nothing until the feature table is fetched.
        assertFalse(client.supportsAction(TriggerActionIdentifier.IDENTIFY));
        FeatureTable table = (FeatureTable) call(client::fetchFeatureTable);
        assertEquals(1, (int) table.getVersion());
        assertTrue(client.supportsAction(TriggerActionIdentifier.IDENTIFY));
        assertTrue(client.supportsJobProperty(JobPropertyFields.INTENSITY));
        assertFalse(client.supportsAction(TriggerActionIdentifier.FACTORY_RESET));
        // A repeat fetch at the same version returns the very same object. The request list shows
        // one attribute read, discovery and three file reads for the first fetch, then a single
        // attribute read for the repeat.
        assertSame(table, call(client::fetchFeatureTable));  // same version
        assertEquals(asList("BTC READ_SYS_ATTR_REQ", "BTC FEATURE_DISCOVERY_REQ", "BTC FILE_READ_REQ", "BTC FILE_READ_REQ",
                "BTC FILE_READ_REQ", "BTC READ_SYS_ATTR_REQ"), since(asked));
        // Raising the version forces a new read. Its empty file gives "Data not available".
        printer.featureTable = new byte[0];  // a new version, its file empty
        printer.attributes.put(SystemAttributeFields.FEATURE_SET_VERSION, 2L);
        assertEquals("Data not available", ((Throwable) call(client::fetchFeatureTable)).getMessage());

        // Full compliance makes even the action the table lacks count as supported.
        HPLPPOverrideOptions.getInstance().setHplppForceFullCompliance(true);
        assertTrue(client.supportsAction(TriggerActionIdentifier.FACTORY_RESET));
    }

    // L6 print jobs

    @Test
    public void printJobsAreListedWithPropertiesReadOnlyForNewJobs() throws Exception {
        int asked = connect(FeatureTable.createFromData(printer.featureTable, FeatureTable.Format.BINARY), null);
        // NUM_COPIES is set to each job's id, so "2 x2" shows both the id and the copies read
        // back.
        for (short job = 1; job <= 3; job++) {
            printer.jobProperties.put(job, new HashMap<>(Collections.singletonMap(JobPropertyFields.NUM_COPIES.getValue(), (long) job)));
        }
        printer.jobs.addAll(asList((short) 1, (short) 2));
        assertEquals(asList("1 x1", "2 x2"), jobs(call(client::fetchPrintJobs)));
        printer.jobs.addAll(asList((short) 3, (short) 9));  // job 9's properties are gone
        assertEquals(asList("1 x1", "2 x2", "3 x3"), jobs(call(client::fetchPrintJobs)));
        // Four property reads in all. The first listing reads jobs 1 and 2; the second reads only
        // the new jobs 3 and 9, and job 9's missing properties leave it out of the list.
        assertEquals(4, Collections.frequency(since(asked), "BTC READ_JOB_PROPERTY_REQ"));
    }

    @Test
    public void dropPrintJobTellsSuccessNotFoundAndNotAllowed() throws Exception {
        connect(new FeatureTable(), null);
        printer.jobs.addAll(asList((short) 1, (short) 2));
        printer.status.put(StatusFields.CURRENT_JOB, 1L);
        // Job 2 is dropped, so a second drop finds nothing. Job 1 is the current job and can't be
        // dropped; only it remains.
        assertEquals(DeletionStatus.SUCCESS, call(cb -> client.dropPrintJob((short) 2, cb)));
        assertEquals(DeletionStatus.NOT_FOUND, call(cb -> client.dropPrintJob((short) 2, cb)));
        assertEquals(DeletionStatus.NOT_ALLOWED, call(cb -> client.dropPrintJob((short) 1, cb)));
        assertEquals(asList((short) 1), printer.jobs);
    }

    // L7 actions, time, host MAC, virtual reports

    @Test
    public void triggerActionIsSentOnlyWhenSupported() throws Exception {
        connect(FeatureTable.createFromData(printer.featureTable, FeatureTable.Format.BINARY), null);
        // CLEAN_PEN is in the parsed table and is sent. FACTORY_RESET is refused by the client
        // itself, so only one trigger action reaches the printer.
        assertNull(call(cb -> client.triggerAction(TriggerActionIdentifier.CLEAN_PEN, cb)));
        Throwable refused = (Throwable) call(cb -> client.triggerAction(TriggerActionIdentifier.FACTORY_RESET, cb));
        assertEquals("Command not supported by device", refused.getMessage());
        assertEquals(asList("TRIGGER 3"), printer.actions);
    }

    @Test
    public void engineMessageActionAndTheTimeReachThePrinter() throws Exception {
        connect(new FeatureTable(), null);
        long before = System.currentTimeMillis();
        assertNull(call(cb -> client.sendEngineMessageAction(66120, 2, cb)));
        assertNull(call(client::setTime));
        assertEquals("ENGINE 66120 2", printer.actions.get(0));
        // The time action is recorded as a word, then milliseconds, then the offset in seconds.
        // The milliseconds must fall within the call's window. The offset must equal the default
        // zone's offset at that instant divided by 1000: for example, UTC+2 gives 7200000 ms,
        // which becomes 7200.
        String[] time = printer.actions.get(1).split(" ");
        long millis = Long.parseLong(time[1]);
        assertTrue(millis >= before && millis <= System.currentTimeMillis());
        assertEquals(TimeZone.getDefault().getOffset(millis) / 1000, Integer.parseInt(time[2]));
    }

    @Test
    public void hostMacIsReadOnceThenCached() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("0A:0B:0C:0D:0E:0F");
        int asked = connect(new FeatureTable(), null);
        // Two fetches but one BTC_IF_CONFIG_REQ, so the second answer comes from a cache.
        assertEquals("0A:0B:0C:0D:0E:0F", call(client::fetchHostMac));
        assertEquals("0A:0B:0C:0D:0E:0F", call(client::fetchHostMac));
        assertEquals(asList("BTC BTC_IF_CONFIG_REQ"), since(asked));
    }

    @Test
    public void virtualReportsAreReadInChunksAsTextOrJson() throws Exception {
        connect(new FeatureTable(), null);
        String text = "Pages printed: 42\nBattery cycles: 17\nPen cleanings: 3\n";
        printer.reports.put((short) 1, text);
        printer.reports.put((short) 2, "{\"pages\": 42, \"battery cycles\": 17, \"pen cleanings\": 3}");
        printer.reports.put((short) 3, "{\"pages\": 42, \"battery");
        // Report 1 comes back as the stored text. Report 2 parses as JSON, and the truncated
        // report 3 fails with the parse message.
        assertEquals(text, ((VirtualReport) call(cb -> client.fetchVirtualReport((short) 1, cb))).virtualReport);
        VirtualReport json = (VirtualReport) call(cb -> client.fetchVirtualReport((short) 2, cb));
        assertEquals(17, new JSONObject(json.virtualReport).getInt("battery cycles"));
        Throwable bad = (Throwable) call(cb -> client.fetchVirtualReport((short) 3, cb));
        assertEquals("Failure parsing JSON virtual report", bad.getMessage());
    }

    // L8 events, scanning, daisy chains

    @Test
    public void targetEventsReachTheListenerWithTheirPayloadsAndMalformedOnesAreDropped() throws Exception {
        connect(new FeatureTable(), null);
        List<String> expected = new ArrayList<>();
        for (TargetEventIdentifier kind : TargetEventIdentifier.values()) {
            // no payload, then one byte, two bytes (a job id) and four bytes
            byte[] info = new byte[kind.getValue() <= 3 ? 0 : kind.getValue() <= 8 ? 1 : kind.getValue() <= 11 ? 2 : 4];
            if (info.length > 0) {
                info[info.length - 1] = kind.getValue();
            }
            printer.sendEvent(kind, info);
            // Each kind is also sent with one byte too many. These must be dropped, so expected
            // holds one entry per kind.
            printer.sendEvent(kind, new byte[info.length + 1]);  // a byte too many
            expected.add("event " + kind + " " + (info.length > 0 ? kind.getValue() : null));
        }
        waitFor(() -> heard().size() == expected.size());
        // The status read is a full round trip after the last send, so any late extra event would
        // show up in the exact comparison.
        readStatus();
        assertEquals(expected, heard());
    }

    @Test
    public void bleScannerDeliversScanResults() {
        List<BLEScannerResult> found = new ArrayList<>();
        BLEScanner scanner = new BLEScanner(found::add);
        // The printer advertises twice, but only the first while scanning, so there is exactly one
        // result. It is expected to carry the device, the name, RSSI -60 and the super model from
        // the advertisement.
        scanner.scanBLEDevice(true);
        printer.advertise();
        scanner.scanBLEDevice(false);
        printer.advertise();
        assertEquals(1, found.size());
        assertEquals(asList(printer.bleDevice, "Pocket Printer", -60, (short) FakePrinter.SUPER_MODEL),
                asList(found.get(0).getDevice(), found.get(0).getAdvName(), found.get(0).getRSSI(),
                        HPLPPAdRecord.parseAdvertisementData(found.get(0)).getSuperModel()));
    }

    @Test
    public void daisyChainSendsInOrderAndStopsAtTheFirstError() throws Exception {
        // The controller is driven directly in BLE mode, with a listener that ignores everything.
        Controller ble = new Controller(RuntimeEnvironment.getApplication(), printer.bleDevice, new Controller.ConnectionListener() {
            public void onConnectedStateChanged(TransportInterface.ConnectedState state) {
            }

            public void onConnSetupComplete(int mtu) {
            }

            public void onError(Exception e) {
            }

            public void sendAnalyticsEvent(String category, String event, String label) {
            }
        }, null, TransportInterface.Mode.BLE);
        ble.connect();
        waitFor(() -> ble.getConnectedState() == CONNECTED);
        List<String> outcomes = new ArrayList<>();
        DaisyChainingRequestHelper.Listener outcome = new DaisyChainingRequestHelper.Listener() {
            public void onSuccess() {
                outcomes.add("success");
            }

            public void onError(Exception e) {
                outcomes.add(e.getMessage());
            }
        };
        DaisyChainingRequestHelper chain = new DaisyChainingRequestHelper(ble, outcome);
        chain.addRequest(new SetTimeRequestMessage(0, 0));
        chain.addRequest(new TriggerActionRequestMessage((short) 1));
        chain.run();
        // The first chain sends both requests in order and reports one success.
        waitFor(() -> outcomes.size() == 1);
        chain = new DaisyChainingRequestHelper(ble, outcome);
        chain.addRequest(new DropJobRequestMessage((short) 7));
        chain.addRequest(new TriggerActionRequestMessage((short) 3));
        chain.run();
        // The second chain fails at the drop of job 7, which the empty job list lacks. The trigger
        // after it is never sent, as the request list ends at DROP_JOB_REQ.
        waitFor(() -> outcomes.size() == 2);
        assertEquals(asList("success", "DROP_JOB_REQ failed with error 5"), outcomes);
        assertEquals(asList("BLE IF_CONFIG_REQ", "BLE SET_TIME_REQ", "BLE TRIGGER_ACTION_REQ", "BLE DROP_JOB_REQ"), printer.requests);
        ble.dispose();
    }

    /** Connects a new client to the printer; returns the count of requests made by then. */
    private int connect(FeatureTable table, String hostMac) throws InterruptedException {
        // hostMac may be null, which the tests pass when no reverse connection is wanted.
        client = new HPLPPMessageClient(RuntimeEnvironment.getApplication(), new HPLPPBluetoothDevice(printer.bleDevice),
                new DeviceSupportHelper(table), hostMac, listener);
        client.connect();
        waitFor(() -> client.getConnectedState() == CONNECTED);
        return printer.requests.size();
    }

    private void connectUntilDropped() throws InterruptedException {
        // events is cleared so the wait matches the DISCONNECTED heard in this attempt, not one
        // from an earlier attempt.
        events.clear();
        client.connect();
        waitFor(() -> events.contains("state DISCONNECTED"));
    }

    private List<String> since(int asked) {
        // A subList view from index asked to the current end of the request log.
        return printer.requests.subList(asked, printer.requests.size());
    }

    /** What the listener heard of operations, jobs and events. */
    private List<String> heard() {
        // Leaves out connection-state entries, so checks cover only operations, jobs, errors and
        // events.
        return events.stream().filter(event -> !event.startsWith("state ")).collect(Collectors.toList());
    }

    private ReadStatusResponseMessage readStatus() throws InterruptedException {
        // A single-field status read. Since it is a full round trip, tests also use it to let
        // earlier traffic settle.
        return (ReadStatusResponseMessage) call(cb -> client.readAvailableStatus(new StatusFields[]{StatusFields.BATTERY_LEVEL}, cb));
    }

    /** Waits until the running transfer reports progress again. */
    private void underway(Operation type) throws InterruptedException {
        // The count is taken first, so the wait needs a new progress report from the transfer just
        // started, not an old one.
        int seen = Collections.frequency(progress, type);
        waitFor(() -> Collections.frequency(progress, type) > seen);
    }

    private static List<String> jobs(Object jobs) {
        // Formats each job as its id, then " x" and its copy count, such as "3 x3".
        return ((Collection<?>) jobs).stream().map(job -> ((JobProperty) job).getJobID() + " x"
                + ((JobProperty) job).getValue(JobPropertyFields.NUM_COPIES)).collect(Collectors.toList());
    }

    /** Makes a call and waits for its callback: the result, else the error. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object call(Consumer<HPLPPCallback> call) throws InterruptedException {
        // One-element arrays let the lambda store results. The value wins over the error, so a
        // call that reports neither returns null, which the assertNull checks rely on.
        Object[] result = new Object[1];
        boolean[] done = new boolean[1];
        call.accept((value, e) -> {
            result[0] = value != null ? value : e;
            done[0] = true;
        });
        waitFor(() -> done[0]);
        return result[0];
    }

    private static void idle() {
        // Runs the main-looper tasks that are due, so the disconnect's posted work runs before the
        // printer closes.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

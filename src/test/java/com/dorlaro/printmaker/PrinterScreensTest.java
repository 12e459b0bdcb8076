/*
 * Drives the printer screens through Robolectric as a user would. ScanForPrinters lists what the
 * FakePrinter advertises, and tapping the printer opens DeviceControlActivity. That screen's
 * buttons are pressed by finding their drawn labels and touching their centres. Each test starts
 * from printerAdvertises, which turns Bluetooth on, clears the bitmap held in bitmapSingleTon and
 * has the printer advertise; leave tears down whatever screen was built and closes the printer.
 * The helpers tap and pick act on the shared screen field, so connectThroughTheScanScreen or an
 * explicit build must set it before they run. DecodingMediaStore makes each picked picture decode
 * from the bytes that pick registers.
 */
package com.dorlaro.printmaker;

import static com.dorlaro.standin.FakePrinter.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorlaro.standin.FakePrinter;
import com.hp.lpp.message.BaseMessage.CommandCode;
import com.hp.lpp.message.model.TargetEventIdentifier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * The scan and printer screens as a user goes through them, against the printer stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartReader.SCREEN, shadows = PrinterScreensTest.DecodingMediaStore.class)
public class PrinterScreensTest {
    /** Robolectric's MediaStore hands back a blank stand-in bitmap; a device decodes the picture's stream. */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMediaStore {
        /**
         * Replaces the gallery bitmap lookup used by the screen under test: it opens the content
         * resolver's stream for the uri and decodes it. The screen therefore sees real pixels, or
         * whatever BitmapFactory returns for bytes it can't decode. Try-with-resources closes the
         * stream on success and on failure alike.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /**
     * The Robolectric application, used for permissions, strings, shown toasts and the content
     * resolver's shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private FakePrinter printer;
    /**
     * The printer screen under test, set only by tests that open it. Both tap and pick act on it,
     * and leave tears it down when it is not null.
     */
    private ActivityController<DeviceControlActivity> screen;

    @Before
    public void printerAdvertises() {
        // the phone: Bluetooth on, BLE supported, no picture kept from an earlier test
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        bitmapSingleTon.getInstance().setBitmap(null);
        // The first address is the one the scan row is expected to show, as checked in the first
        // test.
        printer = new FakePrinter("Pocket Printer", "C0:FF:EE:19:94:40", "C0:FF:EE:19:94:41");
        printer.advertise();
    }

    @After
    public void leave() throws Exception {
        // The screen is driven through pause, stop and destroy so its teardown callbacks run. The
        // main looper is then drained so anything they post runs before the printer closes.
        if (screen != null) {
            screen.pause().stop().destroy();
            idle();
        }
        // The printer is closed whether or not a screen was built.
        printer.close();
    }

    @Test
    public void scanListsThePrinterOnceAndCancelOpensThePrinterScreenUnconnected() {
        // setup runs create, start and resume. With no permission granted yet, the scan button
        // must start disabled.
        ScanForPrinters scan = Robolectric.buildActivity(ScanForPrinters.class).setup().get();
        Button scanButton = scan.findViewById(R.id.btn_scan);
        assertFalse(scanButton.isEnabled());
        // the user grants the Bluetooth permissions asked for
        ShadowActivity.PermissionsRequest asked = shadowOf(scan).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // Granting alone is not seen by the activity, so its result callback is invoked by hand.
        // The int array is all zeros, which is PackageManager.PERMISSION_GRANTED, one entry per
        // permission asked.
        scan.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        assertTrue(scanButton.isEnabled());

        // A second device's advertisement under another name, so that the single-row count below
        // covers it as well.
        FakePrinter.advertise(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("12:34:56:78:9A:BC"),
                FakePrinter.adRecord("Headphones", null));
        scanButton.performClick();
        assertEquals("Scanning...", scanButton.getText().toString());
        // The printer advertises again while scanning. The list must still hold exactly one row,
        // so neither repeats nor the other device may add rows.
        printer.advertise();
        ListView list = (ListView) ((ScrollView) scan.findViewById(R.id.scrollView)).getChildAt(0);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Pocket Printer", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("C0:FF:EE:19:94:40", ((TextView) row.findViewById(R.id.tv_macaddr)).getText().toString());
        // A second click stops the scan: the label returns and the LE scanner is left with no
        // registered callbacks.
        scanButton.performClick();
        assertEquals("Scan for Printers", scanButton.getText().toString());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // Cancel, with no printer chosen, still opens the printer screen but passes no extras.
        // That screen therefore starts with no device, and Print only toasts that a connection is
        // needed.
        scan.findViewById(R.id.btn_cancel).performClick();
        Intent next = opened(scan, DeviceControlActivity.class);
        assertNull(next.getExtras());
        screen = Robolectric.buildActivity(DeviceControlActivity.class, next).setup();
        tap("Print");
        assertEquals(app.getString(R.string.PRINTER_CONNECTION_NEEDED), ShadowToast.getTextOfLatestToast());
        // Connect and Scan Again each start another activity and finish this one; opened checks
        // both conditions.
        tap("Connect");
        opened(screen.get(), ScanForPrinters.class);
        tap("Scan Again");
        opened(screen.get(), DorlaRoReaderApp.class);
    }

    @Test
    public void tappingThePrinterConnectsAndShowsItsDetailsAndEvents() throws Exception {
        connectThroughTheScanScreen();
        List<String> toasts = toasts();
        int connecting = toasts.indexOf(app.getString(R.string.connecting));
        // The connecting toast must come before the connected one. A missing toast gives indexOf
        // -1, which fails one side of this check either way.
        assertTrue(toasts.toString(), connecting >= 0 && connecting < toasts.indexOf(app.getString(R.string.connected)));
        // The connection is expected to make exactly these requests in this order: five over BLE,
        // then one over the classic link.
        assertEquals(Arrays.asList("BLE IF_CONFIG_REQ", "BLE READ_STATUS_REQ", "BLE READ_SYS_CONFIG_REQ", "BLE READ_SYS_ATTR_REQ",
                "BLE IF_CTRL_REQ", "BTC BTC_IF_CONFIG_REQ"), printer.requests);

        tap("Printer Details");
        // The details arrive asynchronously, so the test waits until a dialog exists.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Battery Level:  87%\nBattery Status:  CHARGING\nFirmware Version:  1.4.2",
                ((TextView) details.findViewById(android.R.id.message)).getText().toString());
        // The dialog must still show after 4 seconds of main-looper time and be gone after 5. Its
        // dismissal is therefore due between those two points.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(details.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(details.isShowing());
        for (CommandCode read : Arrays.asList(CommandCode.READ_STATUS_REQ, CommandCode.READ_SYS_ATTR_REQ)) {
            printer.refused.add(read);   // a read that fails is told, not shown as details
            // Toasts are cleared so the wait below can't match the failure toast left by the
            // previous pass. Each read is removed from refused after its pass, so only one read is
            // refused at a time.
            ShadowToast.reset();
            tap("Printer Details");
            waitFor(() -> "Printer details read failed".equals(ShadowToast.getTextOfLatestToast()));
            printer.refused.remove(read);
        }

        // The door-open code is sent as four big-endian bytes, which is ByteBuffer's default
        // order. The screen must answer with the matching warning toast.
        printer.sendEvent(TargetEventIdentifier.ENGINE_MESSAGE,
                ByteBuffer.allocate(4).putInt(DeviceControlActivity.EngineMessageType.doorOpen).array());
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("The door or cover must be closed to print."));
    }

    @Test
    public void selectImageShowsThePictureAndPrintSendsItsJpeg() throws Exception {
        connectThroughTheScanScreen();
        tap("Print");
        // Print before any picture is chosen only toasts.
        assertEquals(app.getString(R.string.NEED_TO_SELECT_IMAGE), ShadowToast.getTextOfLatestToast());
        ImageView shown = screen.get().findViewById(R.id.imageView1);

        // a large picture (the gallery tells its size) is downsampled to the screen
        byte[] noise = new byte[2048 * 1200];
        // Noise from a fixed seed makes the PNG the same on every run. The expected 1024 by 600 is
        // exactly half of 2048 by 1200 in each direction.
        new Random(7).nextBytes(noise);
        BufferedImage large = new BufferedImage(2048, 1200, BufferedImage.TYPE_BYTE_GRAY);
        large.getRaster().setDataElements(0, 0, 2048, 1200, noise);
        pick(encode(large, "png"), true);
        Bitmap bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        assertEquals(Arrays.asList(1024, 600), Arrays.asList(bitmap.getWidth(), bitmap.getHeight()));

        // a file that can't be decoded, as a device tells it
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        pick("not a picture".getBytes(), false);
        assertEquals("Failed to load image from file.", ShadowToast.getTextOfLatestToast());
        // After the failed decode, the image view falls back to the default image resource.
        assertEquals(R.drawable.default_image, shadowOf(shown.getDrawable()).getCreatedFromResId());

        // Each pixel's colour comes from its position: red is x, green is 2y, and blue is (i *
        // 7919) & 0x3F. For pixel (40, 30), i is 4840, so before encoding it is red 40, green 60,
        // blue 24. The check compares against ImageIO's decoding of the same lossy JPEG rather
        // than these raw values.
        BufferedImage picture = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 160 * 120; i++) {
            picture.setRGB(i % 160, i / 160, (i % 160) << 16 | (i / 160) << 9 | (i * 7919) & 0x3F);
        }
        byte[] jpeg = encode(picture, "jpg");
        pick(jpeg, false);
        bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        assertEquals(ImageIO.read(new ByteArrayInputStream(jpeg)).getRGB(40, 30), bitmap.getPixel(40, 30));
        // This is identity, not equality. The shown bitmap must be the very object kept in the
        // singleton, which is the one that Print's output is checked against below.
        assertTrue(bitmapSingleTon.getInstance().getBitmap() == bitmap);

        tap("Print");
        // The printer must receive, byte for byte, the JPEG that compressing the shown bitmap at
        // quality 100 produces. The file is also larger than three maximum-size messages and keeps
        // the full 160-pixel width.
        waitFor(() -> printer.receivedFiles.size() == 1);
        ByteArrayOutputStream made = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, made);
        assertArrayEquals(made.toByteArray(), printer.receivedFiles.get(0));
        assertTrue(made.size() > 3 * FakePrinter.MAX_MESSAGE_SIZE);
        assertEquals(160, ImageIO.read(new ByteArrayInputStream(printer.receivedFiles.get(0))).getWidth());
        // Job id 1 is expected, since this is the first job this fresh FakePrinter receives.
        assertTrue(toasts().contains("Print job created. Job id: 1"));
    }

    /** Scans, taps the printer in the list and waits for the printer screen to report it connected. */
    private void connectThroughTheScanScreen() throws InterruptedException {
        // Permissions are granted up front, so the scan button works without the request and
        // result round trip of the first test.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        ScanForPrinters scan = Robolectric.buildActivity(ScanForPrinters.class).setup().get();
        scan.findViewById(R.id.btn_scan).performClick();
        ListView list = (ListView) ((ScrollView) scan.findViewById(R.id.scrollView)).getChildAt(0);
        // Clicks row 0, the printer's row, with position 0 and id 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        screen = Robolectric.buildActivity(DeviceControlActivity.class, opened(scan, DeviceControlActivity.class)).setup();
        // The test waits for the connected toast, which the printer screen shows once the link is
        // up.
        waitFor(() -> toasts().contains(app.getString(R.string.connected)));
    }

    private static Intent opened(Activity from, Class<? extends Activity> screen) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // activity can be checked once. If nothing was started, next is null and the following
        // line throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertTrue(from.isFinishing());
        return next;
    }

    /** Touches the middle of the printer screen's button with that label, as drawn. */
    private void tap(String label) {
        // Labels are found by drawing the button view onto a throwaway canvas and reading
        // ShadowCanvas's text history. A label's index is therefore its draw order, which is used
        // as the button position.
        ButtonViewBase buttons = screen.get().m_ButtonView;
        Canvas canvas = new Canvas(Bitmap.createBitmap(StartReader.WIDTH, StartReader.HEIGHT, Bitmap.Config.ARGB_8888));
        buttons.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            labels.add(drawn.getDrawnTextEvent(i).text);
        }
        Rect button = buttons.GetRectForButtonPosition(labels.indexOf(label));
        // Both coordinates of the rect's centre are multiplied by m_scaleWidth. Only an
        // ACTION_DOWN event is sent, and idle then runs whatever work the touch posted.
        buttons.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                button.exactCenterX() * buttons.m_scaleWidth, button.exactCenterY() * buttons.m_scaleWidth, 0));
        idle();
    }

    /** Select Image, then the gallery hands back a picture with these bytes (and its size, if asked). */
    private void pick(byte[] file, boolean galleryTellsSize) {
        tap("Select Image");
        // Select Image must start a GET_CONTENT request for images; the request is taken from the
        // shadow so it can be answered.
        Intent gallery = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(Arrays.asList(Intent.ACTION_GET_CONTENT, "image/*"), Arrays.asList(gallery.getAction(), gallery.getType()));
        // The uri ends in the file's length, so the pictures used here, each of a different
        // length, get different uris.
        Uri uri = Uri.parse("content://gallery/pictures/" + file.length);
        // The supplier builds a new stream on every call, so the screen can open the same uri more
        // than once.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(file));
        if (galleryTellsSize) {
            // This cursor answers any column lookup with column 0 and any long value with the
            // file's length. That is how the gallery "tells the size" for the large picture.
            shadowOf(app.getContentResolver()).setCursor(uri, new BaseCursor() {
                public boolean moveToFirst() {
                    return true;
                }

                public int getColumnIndex(String column) {
                    return 0;
                }

                public long getLong(int column) {
                    return file.length;
                }

                public void close() {
                }
            });
        }
        // The result is delivered as RESULT_OK with the uri as data. idle then runs the loading
        // work it posts.
        shadowOf(screen.get()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    private static byte[] encode(BufferedImage image, String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Uses ImageIO's writer for the format name, which is png or jpg here.
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    private List<String> toasts() {
        // Returns every toast shown so far, in the order shown. Each toast's text is read from its
        // shadow's private text field by reflection.
        return shadowOf(app).getShownToasts().stream()
                .map(toast -> (String) ReflectionHelpers.getField(shadowOf(toast), "text")).collect(Collectors.toList());
    }

    private static void idle() {
        // Runs the main-looper tasks that are due now, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

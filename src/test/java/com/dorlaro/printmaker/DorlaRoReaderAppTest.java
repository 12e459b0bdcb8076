/*
 * Robolectric tests that drive the reader activity end to end. Each test starts it through
 * StartReader, makes a QR image with the qrencode tool, has the app read it, and then checks the
 * page file it writes, the buttons it draws, the intents it starts, what the speech shadow heard
 * and the debug images it saved. The helpers press buttons by label, tap screen points and idle
 * the main looper, so work posted by a tap has run before the asserts. The qrencode command has to
 * be on the path, because code() asserts that it exits with 0.
 */
package com.dorlaro.printmaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Every test runs under the StartReader.SCREEN qualifiers, so the button rectangles and
 * StartReader.HEIGHT that the taps use come from one fixed screen configuration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartReader.SCREEN)
public class DorlaRoReaderAppTest {
    static final File LOGO = new File("src/main/assets/logosm.png");   // a picture without a code
    /**
     * The row drawn once a page is shown; the start screen's row, checked in the first test,
     * differs from it.
     */
    static final List<String> PAGE_BUTTONS = Arrays.asList("Scan Again", "Go to Website", "Speak Text", "HD Print Mkr", "Exit V8.4.0");

    /** A QR code image holding the text, then, given data, a 0 byte and the data (qrencode -8 keeps them whole). */
    static File code(String text, byte[] data) throws Exception {
        // Each call makes a new PNG file, and deleteOnExit keeps those files from piling up across
        // runs.
        File code = File.createTempFile("code", ".png");
        code.deleteOnExit();
        // The command line holds no input text, so qrencode reads its data from standard input,
        // which is written below and closed by the try block.
        Process qrencode = new ProcessBuilder("qrencode", "-8", "-o", code.getPath()).start();
        try (OutputStream in = qrencode.getOutputStream()) {
            // ISO-8859-1 turns each char from 0 to 255 into one byte, so the test text reaches the
            // code unchanged.
            in.write(text.getBytes(StandardCharsets.ISO_8859_1));
            if (data != null) {
                in.write(0);
                in.write(data);
            }
        }
        // waitFor is reached only after the stream is closed, so qrencode has seen the end of its
        // input; a nonzero status fails the test here rather than later with no image.
        assertEquals(0, qrencode.waitFor());
        return code;
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    /** Taps the button drawn with the label as a user would: looking at the screen, not within 200 ms of the last tap. */
    static void press(DorlaRoReaderApp app, String label) throws Exception {
        // The label's index in the drawn row is the button position that GetRectForButtonPosition
        // turns into a rectangle.
        int position = StartReader.drawnButtons(app).indexOf(label);
        assertTrue(label, position >= 0);
        // For example, if the last tap was at 1000 ms and it is now 1100 ms, this sleeps 101 ms;
        // once 201 ms have passed, max gives 0.
        Thread.sleep(Math.max(0, app.timeOfLastButton + 201 - System.currentTimeMillis()));
        Rect button = app.buttonView.GetRectForButtonPosition(position);
        tap(app, button.centerX(), button.centerY());
    }

    static void tap(DorlaRoReaderApp app, int x, int y) {
        // Only ACTION_DOWN is sent; idling the main looper then runs whatever the tap posted.
        app.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scan Again, then the new preview surface reports its size. */
    static void scanAgain(DorlaRoReaderApp app) throws Exception {
        press(app, "Scan Again");
        // The camera comes back only after the new surface reports its size, so a missing camera
        // fails here.
        StartReader.surfaceChanged(app);
        assertNotNull(app.camera);
    }

    static File debugImages() {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DebugImages");
        // mkdirs returns false when the folder already exists, so a test that calls this needs a
        // files folder with no DebugImages in it yet.
        assertTrue(dir.mkdirs());
        return dir;
    }

    static ShadowTextToSpeech tts(DorlaRoReaderApp app) {
        return shadowOf(app.myTTS);
    }

    @Test
    public void textAndUrlCodesGiveTheirPagesAndGoToWebsiteOpensThem() throws Exception {
        // The start screen's row, before any code is read.
        DorlaRoReaderApp app = StartReader.start();
        assertEquals(Arrays.asList("LED n/a", "Go to website", "HDSecurLink", "HD Print Mkr", "Exit V8.4.0"),
                StartReader.drawnButtons(app));
        File page = StartReader.show(app, code("Hello from a code", null));
        assertEquals("Decoded.html", page.getName());
        assertTrue(read(page).contains(">Hello from a code</p>"));
        assertEquals(PAGE_BUTTONS, StartReader.drawnButtons(app));
        press(app, "Go to Website");   // not a URL: the default site
        assertEquals("http://www.barcodevendor.example", shadowOf(app).getNextStartedActivity().getDataString());
        // Leaving for the website finishes the activity, so each later part starts a new app.
        assertTrue(app.isFinishing());

        app = StartReader.start();
        assertTrue(read(StartReader.show(app, code("https://example.org/welcome", null))).contains(">https://example.org/welcome</p>"));
        press(app, "Go to Website");
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/welcome", browser.getDataString());

        // a 1280 x 720 surface gets the preview size hardwired for it
        app = StartReader.start();
        app.StopCamera();
        // The camera is stopped and the preview window made again, so that the next surfaceChanged
        // reports a new size.
        app.CreatePreviewWindow();
        StartReader.surfaceChanged(app, 1280, 720);
        assertEquals("1280x720", app.previewSizeX + "x" + app.previewSizeY);
        assertTrue(read(StartReader.show(app, code("On a wide screen", null))).contains(">On a wide screen</p>"));
    }

    @Test
    public void picturesAfterTheTextAndPrefixedFilesAreEmbeddedInThePage() throws Exception {
        DorlaRoReaderApp app = StartReader.start();
        byte[] png = Files.readAllBytes(LOGO.toPath());
        // A 64 x 32 RGB copy of the logo with no alpha channel, which is then written as a JPEG.
        BufferedImage rgb = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
        rgb.createGraphics().drawImage(ImageIO.read(LOGO), 0, 0, null);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        assertTrue(ImageIO.write(rgb, "jpg", jpeg));
        // Deleted before each later scan, so its existence afterwards shows the new scan wrote it
        // again.
        File embedded = new File(app.pathToTempFiles, "Embedded.jpg");

        // text, a 0 byte, then a PNG or a JPEG
        String html = read(StartReader.show(app, code("A picture", png)));
        assertTrue(html, html.contains(app.pathToTempFiles + "/Embedded.jpg") && html.contains(">A picture</p>"));
        // A PNG went in, but the file starts with the JPEG start-of-image marker FF D8.
        assertTrue(read(embedded).startsWith("\u00ff\u00d8"));   // a JPEG
        scanAgain(app);
        assertTrue(embedded.delete());
        html = read(StartReader.show(app, code("A photo", jpeg.toByteArray())));
        assertTrue(html, html.contains("Embedded.jpg") && html.contains(">A photo</p>") && embedded.exists());

        // "Brochure2024~": the temp file whose name starts with the prefix is read in after the rest of the text
        Files.write(new File(app.pathToTempFiles, "Brochure2024~cover.png").toPath(), png);
        scanAgain(app);
        assertTrue(embedded.delete());
        html = read(StartReader.show(app, code("Brochure2024~From a file", null)));
        assertTrue(html, html.contains("Embedded.jpg") && html.contains(">From a file</p>") && embedded.exists());
    }

    @Test
    public void zipCodeIsUnzippedItsHtmlShownAndItsSpeakTextSpoken() throws Exception {
        DorlaRoReaderApp app = StartReader.start();
        // The page names logosm.png and style.css, the assets that are copied beside the unzipped
        // page.
        String html = "<html><body><img src=\"logosm.png\">\n<h1>Hola</h1><img src=\"style.css\" alt=\"\"><speak>buenos dias amigos</speak>"
                + "<nativelanguage>spanish</nativelanguage>" + String.format("%12000s", "") + "</body></html>";   // read in two or more parts
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("greeting.html"));
            out.write(html.getBytes(StandardCharsets.US_ASCII));
            // An empty folder entry, and then a file whose parent folder has no entry of its own;
            // both must be created under the temp files.
            out.putNextEntry(new ZipEntry("docs/"));
            out.putNextEntry(new ZipEntry("notes/note.txt"));
            out.write("a note".getBytes(StandardCharsets.US_ASCII));
        }
        File css = new File(app.pathToTempFiles, "style.css");
        assertTrue(css.delete());   // the assets the page names are copied beside it
        File page = StartReader.show(app, code("A zip", zip.toByteArray()));
        assertTrue(css.exists());
        // The page shown is the zip's own HTML file, not Decoded.html.
        assertEquals(new File(app.pathToTempFiles, "greeting.html"), page);
        assertEquals(html, read(page));
        assertEquals("a note", read(new File(app.pathToTempFiles, "notes/note.txt")));
        assertTrue(new File(app.pathToTempFiles, "docs").isDirectory());

        press(app, "Speak Text");   // spoken by an AsyncTask
        // The loop polls every 10 ms for at most 500 rounds, about five seconds.
        for (int wait = 0; wait < 500 && tts(app).getLastSpokenText() == null; wait++) {
            Thread.sleep(10);
        }
        assertEquals("buenos dias amigos", tts(app).getLastSpokenText());
        // The nativelanguage value "spanish" gives the locale spa_MEX.
        assertEquals(new Locale("spa", "MEX"), tts(app).getCurrentLanguage());

        scanAgain(app);   // a zip cut short can't be unzipped: its error is the page
        // Only the first 60 bytes of the archive go into the code.
        page = StartReader.show(app, code("A broken zip", Arrays.copyOf(zip.toByteArray(), 60)));
        assertEquals(new File(app.pathToTempFiles, "Decoded.html"), page);
        assertTrue(read(page).contains(">Internal zip error</p>"));
    }

    @Test
    public void autospeakCodeAnnouncesSpeechModeThenEachCodeIsSpokenAndScanningRestarts() throws Exception {
        DorlaRoReaderApp app = StartReader.start();
        // The init callback is called by hand, because the speech shadow doesn't report readiness
        // by itself.
        tts(app).getOnInitListener().onInit(TextToSpeech.SUCCESS);   // the speech engine is ready

        File page = StartReader.show(app, code("Turn on AutoSpeak", null));
        assertTrue(read(page).contains(">Automatic speech mode activated.</p>"));
        assertEquals("Automatic speech mode activated.", tts(app).getLastSpokenText());
        StartReader.surfaceChanged(app);   // the preview is back once the speech is done
        assertNotNull(app.camera);

        StartReader.show(app, code("Read this aloud", null));
        // Both texts are in the list: the announcement first, then the code's own text, spoken
        // without pressing Speak Text.
        assertEquals(Arrays.asList("Automatic speech mode activated.", "Read this aloud"), tts(app).getSpokenTextList());
        StartReader.surfaceChanged(app);
        assertNotNull(app.camera);
    }

    @Test
    public void ledButtonTogglesTheTorchWhereTheCameraHasOne() throws Exception {
        DorlaRoReaderApp app = StartReader.start();
        // With no flash modes reported, pressing the button leaves its label at "LED n/a".
        press(app, "LED n/a");
        assertEquals("LED n/a", StartReader.drawnButtons(app).get(0));

        // The flash modes are set before the second start, and that start is shown to switch the
        // torch on.
        shadowOf(app.camera.getParameters()).setSupportedFlashModes("off", "torch");
        app = StartReader.start();
        Camera.Parameters camera = app.camera.getParameters();
        assertEquals("torch", camera.getFlashMode());
        press(app, "LED OFF");
        assertEquals("off", camera.getFlashMode());
        Rect led = app.buttonView.GetRectForButtonPosition(0);
        // A last tap 10 s in the future puts every tap within the 200 ms guard.
        app.timeOfLastButton = System.currentTimeMillis() + 10_000;
        tap(app, led.centerX(), led.centerY());   // within 200 ms of the last tap: ignored
        assertEquals("LED ON", StartReader.drawnButtons(app).get(0));
        app.timeOfLastButton = 0;
        tap(app, led.centerX(), StartReader.HEIGHT * 5 / 6 - 1);   // above the buttons' row: no tap for them
        tap(app, led.centerX(), led.centerY());   // so this one counts
        assertEquals("torch", camera.getFlashMode());
        assertEquals("LED OFF", StartReader.drawnButtons(app).get(0));
    }

    @Test
    public void scanAgainHdSecurLinkPrintMakerAndExitButtons() throws Exception {
        File debug = debugImages();
        DorlaRoReaderApp app = StartReader.start();
        assertNull(StartReader.show(app, LOGO));   // 20 frames decoded at the preview's size
        press(app, "HDSecurLink");
        // Pressing HDSecurLink sets the flag, and reading the next code clears it again.
        assertTrue(app.clickHDSecurLink);
        assertTrue(read(StartReader.show(app, code("Secure link", null))).contains(">Secure link</p>"));
        assertFalse(app.clickHDSecurLink);
        assertEquals(20, debug.list().length);   // the decode at 0,0 saved no frame

        scanAgain(app);
        assertEquals("LED n/a", StartReader.drawnButtons(app).get(0));
        assertNotNull(StartReader.show(app, code("Again", null)));

        press(app, "HD Print Mkr");
        // HD Print Mkr starts DeviceControlActivity and finishes this one.
        assertEquals(DeviceControlActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(app.isFinishing());

        app = StartReader.start();
        Camera camera = app.camera;
        press(app, "Exit V8.4.0");
        // Exit releases the camera, clears the field and finishes.
        assertTrue(shadowOf(camera).isReleased());
        assertNull(app.camera);
        assertTrue(app.isFinishing());
    }

    @Test
    public void debugImagesAreRenamedByResultAndTwoMinutesWithoutACodeGiveTheTimeoutPage() throws Exception {
        File debug = debugImages();
        Files.write(new File(debug, "old.bmp").toPath(), new byte[1]);   // cleared at start
        DorlaRoReaderApp app = StartReader.start();
        assertNull(StartReader.show(app, LOGO));
        assertNotNull(StartReader.show(app, code("Found", null)));
        String[] names = debug.list();
        Arrays.sort(names);
        // The 20 frames with no code are named F01 to F20 and the frame that decoded is named P21;
        // after sorting, F comes before P.
        assertEquals(21, names.length);
        assertEquals("F01.bmp", names[0]);
        assertEquals("F20.bmp", names[19]);
        assertEquals("P21.bmp", names[20]);
        File bmp = new File(debug, "P21.bmp");
        // 1078 is a 14-byte file header, a 40-byte info header and a 256-entry palette of 4 bytes
        // each; then 640 x 720 pixels at one byte each, with no row padding because 640 is a
        // multiple of 4.
        assertEquals(1078 + 640 * 720, bmp.length());   // the whole NV21 frame as 8-bit grey
        assertEquals("BM", read(bmp).substring(0, 2));

        scanAgain(app);
        app.timeOfLastActivity -= 121 * 1000;   // two minutes later
        String html = read(StartReader.show(app, LOGO));
        assertTrue(html, html.contains(">No barcode was actually read.  This message appears if nothing is read for 120 seconds."));
        // The count is still 21, so the scan that gave the timeout page added no debug image.
        assertEquals(21, debug.list().length);
    }
}

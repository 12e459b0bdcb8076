package com.dorlaro.printmaker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Starts the reader, the launcher activity, with Robolectric as its host: the image files named in the
 * system property "images" become the camera's NV21 preview frames, one image after another, and the
 * buttons drawn and each page that the reader shows (its file and text) are printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartReader.SCREEN)
public class StartReader {
    static final String SCREEN = "w1024dp-h600dp-land-mdpi";
    static final int WIDTH = 1024;
    static final int HEIGHT = 600;

    public static void main(String[] args) {
        System.setProperty("java.awt.headless", "true");
        Result result = new JUnitCore().run(StartReader.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        DorlaRoReaderApp app = start();
        System.out.println("Reader started; buttons drawn: " + drawnButtons(app));
        for (String name : System.getProperty("images", "").trim().split("\\s+")) {
            if (name.isEmpty()) continue;
            if (app.camera == null) {   // a page is shown: Scan Again
                app.CreatePreviewWindow();
                surfaceChanged(app);
            }
            File page = show(app, new File(name));
            if (page == null) {
                System.out.println(name + ": no code read");
                continue;
            }
            System.out.println(name + ": page " + page);
            System.out.println(new String(Files.readAllBytes(page.toPath()), StandardCharsets.ISO_8859_1));
            System.out.println("Buttons drawn: " + drawnButtons(app));
        }
    }

    /** Starts the launcher with its permissions granted and lets its preview surface report its size. */
    static DorlaRoReaderApp start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DorlaRoReaderApp app = Robolectric.buildActivity(DorlaRoReaderApp.class).setup().get();
        surfaceChanged(app);
        return app;
    }

    static void surfaceChanged(DorlaRoReaderApp app) {
        surfaceChanged(app, WIDTH, HEIGHT);
    }

    static void surfaceChanged(DorlaRoReaderApp app, int width, int height) {
        // Robolectric's holder reports no surface frame: this one reports the screen's
        ShadowSurfaceView.FakeSurfaceHolder fake = shadowOf(find(app, SurfaceView.class)).getFakeSurfaceHolder();
        Rect frame = new Rect(0, 0, width, height);
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurfaceFrame") ? frame : method.invoke(fake, args));
        for (SurfaceHolder.Callback callback : new ArrayList<>(fake.getCallbacks())) {
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The labels that the reader's button view draws. */
    static List<String> drawnButtons(DorlaRoReaderApp app) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888));
        app.buttonView.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            labels.add(drawn.getDrawnTextEvent(i).text);
        }
        return labels;
    }

    /** Feeds the image as preview frames until the reader shows a page; returns its file, or null. */
    static File show(DorlaRoReaderApp app, File image) throws Exception {
        BufferedImage picture = ImageIO.read(image);
        if (picture == null) throw new IllegalArgumentException("not an image: " + image);
        byte[] frame = nv21(picture, app.previewSizeX, app.previewSizeY);
        String page = null;
        for (int i = 0; i < 20 && page == null; i++) {
            shadowOf(app.camera).invokePreviewCallback(frame);
            // read before the main looper runs on: in speech mode the reader then scans again
            if (app.camera == null) page = shadowOf(find(app, WebView.class)).getLastLoadedUrl();
            shadowOf(Looper.getMainLooper()).idle();
            for (int wait = 0; wait < 1000 && app.bgData != null; wait++) {
                Thread.sleep(10);   // the decode runs on AsyncTask's background executor
            }
        }
        return page == null ? null : new File(Uri.parse(page).getPath());
    }

    /** The picture fitted into a white frame of the preview size: its luminance plane, then neutral chroma. */
    static byte[] nv21(BufferedImage picture, int width, int height) {
        BufferedImage grey = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = grey.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, width, height);
        double scale = Math.min((double) width / picture.getWidth(), (double) height / picture.getHeight());
        int w = (int) (picture.getWidth() * scale);
        int h = (int) (picture.getHeight() * scale);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.drawImage(picture, (width - w) / 2, (height - h) / 2, w, h, null);
        g.dispose();
        byte[] frame = new byte[width * height * 3 / 2];
        grey.getRaster().getDataElements(0, 0, width, height, frame);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        return frame;
    }

    static <T extends View> T find(DorlaRoReaderApp app, Class<T> type) {
        ViewGroup content = app.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (type.isInstance(content.getChildAt(i))) return type.cast(content.getChildAt(i));
        }
        throw new IllegalStateException("no " + type.getSimpleName() + " on the reader's screen");
    }
}

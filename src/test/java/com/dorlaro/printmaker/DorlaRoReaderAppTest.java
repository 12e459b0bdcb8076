package com.dorlaro.printmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartReader.SCREEN)
public class DorlaRoReaderAppTest {

    @Test
    public void launcherDrawsItsButtonsAndShowsTheCodeItReads() throws Exception {
        DorlaRoReaderApp app = StartReader.start();
        assertEquals(Arrays.asList("LED n/a", "Go to website", "HDSecurLink", "HD Print Mkr", "Exit V8.4.0"),
                StartReader.drawnButtons(app));

        // text, a 0 byte, then a PNG: the decoder keeps the binary payload whole
        File code = File.createTempFile("code", ".png");
        code.deleteOnExit();
        Process qrencode = new ProcessBuilder("qrencode", "-8", "-o", code.getPath()).start();
        qrencode.getOutputStream().write("A picture\0".getBytes(StandardCharsets.ISO_8859_1));
        qrencode.getOutputStream().write(Files.readAllBytes(new File("src/main/assets/logosm.png").toPath()));
        qrencode.getOutputStream().close();
        assertEquals(0, qrencode.waitFor());

        File page = StartReader.show(app, code);
        assertEquals("Decoded.html", page.getName());
        String html = new String(Files.readAllBytes(page.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(html, html.contains("Embedded.jpg") && html.contains("A picture</p>"));
        assertEquals(Arrays.asList("Scan Again", "Go to Website", "Speak Text", "HD Print Mkr", "Exit V8.4.0"),
                StartReader.drawnButtons(app));
    }
}

/*
 * Runs a landscape camera preview and passes each preview frame's first previewSizeX*previewSizeY
 * bytes (the luma plane of NV21) to the native DecodeDorlaRo on a background thread. A decoded
 * result is zero-terminated text, optionally followed by embedded JPEG, PNG or ZIP bytes, or
 * expanded from an asset or temp file named by a '~'-terminated prefix. BackgroundPostDecode turns
 * that result into a file in the temp folder. The next preview frame then stops the camera and
 * shows that file in a WebView above a band of touch buttons. bgData doubles as the "decode in
 * flight" flag and fileToDisplay as the "result ready" flag, so one decode runs at a time and the
 * UI thread alone swaps views. Text-to-speech can read the result, and in auto-speak mode scanning
 * restarts when speech ends.
 */
package com.dorlaro.printmaker;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * onInit receives the TextToSpeech engine's start-up status; onClick is empty because button
 * presses arrive through the touch handler of buttonView.
 */
public class DorlaRoReaderApp extends Activity implements View.OnClickListener, TextToSpeech.OnInitListener {
    private static final String TAG = "DorlaRoReaderApp";
    /**
     * Appended to the Exit button's label.
     */
    final String VERSION_LABEL = "V8.4.0";
    /**
     * Also decides whether onCreate copies halal_logo.png, whether AddCustomSkinView inflates its
     * overlay and whether generated pages get the logo.
     */
    boolean m_UseHalalSkins = false;   // If true, adds a halal logo to the bottom right of each decode
    /**
     * Passed to ButtonViewBase and matching the slots 0 to 4 used in DrawButtons.
     */
    final int NumButtons = 5;
    /**
     * IDs handed to DrawSingleButton and returned by WhichButtonPressed, then dispatched in
     * TouchEvent's switch.
     */
    final int BUTTON_ID_LED_TOGGLE = 20;
    final int BUTTON_ID_SCAN_AGAIN = 21;
    final int BUTTON_ID_GO_TO_WEBSITE = 22;
    final int BUTTON_ID_SPEAK_TEXT = 23;
    final int BUTTON_ID_HD_SECURLINK = 24;
    final int BUTTON_ID_PRINT_MAKER = 25;
    final int BUTTON_ID_EXIT = 26;  // make sure this is one more than the largest button ID
    /**
     * Utterance ID attached only to the last spoken segment of an automatic reading, so
     * RestartScanningAfterAutoSpeak reacts to that one utterance.
     */
    final String AUTOSPEAK_UTTERANCE = "DorlaRoAutoSpeak";

    /**
     * UNKNOWN until the first StartPreview probes the torch; the value outlives camera reopenings
     * so a reopened camera gets the torch back in the same state.
     */
    LEDstates LEDstate = LEDstates.UNKNOWN;
    boolean clickHDSecurLink;
    /**
     * Set once decoded text contains "autospeak"; nothing in this class clears it.
     */
    boolean autoSpeakMode = false;
    Camera camera = null;
    /**
     * Counts debug-image saves and numbers them, X01 up to X99.
     */
    int attempts;
    /**
     * Surface size from surfaceChanged, used for button layout, preview fitting, WebView height,
     * font size and picture scaling.
     */
    int canvasSizeX = 0;
    int canvasSizeY = 0;
    /**
     * Chosen camera preview resolution, set in StartPreview; the decoder and the frame copy rely
     * on it matching the frames delivered.
     */
    int previewSizeX = 0;
    int previewSizeY = 0;
    /**
     * Inactivity limit in milliseconds (120 s), checked in onResume and before each decode
     * attempt.
     */
    int programTimeout = 120 * 1000;
    /**
     * Byte count handed from BackgroundTryDecode to BackgroundPostDecode.
     */
    int bgRetCode = 0;
    /**
     * Refreshed by touches and resumes; compared with programTimeout.
     */
    long timeOfLastActivity = 0;
    /**
     * Time of the last accepted button press, used for the 200 ms debounce.
     */
    long timeOfLastButton = 0;
    String decodedText = "";
    String speakableText = "";
    /**
     * Direct buffer given to the native decoder; holds the luma plane on the way in and is read
     * back for result bytes.
     */
    ByteBuffer directBuffer = null;
    /**
     * Non-null while a frame is being decoded. After a successful decode it holds the result
     * bytes; setting it to null lets the next preview frame start a new attempt.
     */
    byte[] bgData = null;
    /**
     * Name of a file in pathToTempFiles that the next preview frame should display; set by
     * BackgroundPostDecode and consumed by onPreviewFrame.
     */
    String fileToDisplay = null;
    /**
     * Only non-null when a DebugImages folder already existed at start-up.
     */
    File pathToDebugImages = null;
    File pathToTempFiles = null;
    Bitmap overlayPicture = null;
    Bitmap scaledPicture = null;
    TextToSpeech myTTS = null;
    /**
     * Rebuilt on every surfaceChanged; reused as the content view when a result is shown.
     */
    ButtonViewBase buttonView = null;
    /**
     * Set in StartPreview and used as the Context for the WebView and the Print Maker intent.
     */
    Activity thisActivity = null;
    View CustomSkinView = null;

    static {
        // Loads libdorlaro.so before DecodeDorlaRo can be called.
        System.loadLibrary("dorlaro");
    }
    /**
     * Callers treat a positive return as the number of result bytes to read back from the start of
     * the buffer, and zero or less as no decode. It is also called with zero sizes for HDSecurLink
     * and with a null buffer on exit.
     */
    public native int DecodeDorlaRo(ByteBuffer imageBuffer, int canvasSizeX, int canvasSizeY);

    // State of the torch LED
    public enum LEDstates
    {
        /**
         * UNKNOWN draws no LED button, NOT_AVAILABLE draws it as "LED n/a", and OFF and ON let
         * presses toggle the torch.
         */
        UNKNOWN,
        NOT_AVAILABLE,
        OFF,
        ON
    }

    /**
     * The permission request below does not block; the code goes on and opens the camera later in
     * StartPreview whether or not the user has answered yet.
     */
    @Override
    // onCreate() is called automatically the first time or after a screen rotation
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            // Both permissions are requested together if either one is missing, with request code
            // 1.
            if (PermissionChecker.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.CAMERA) != PermissionChecker.PERMISSION_GRANTED ||
                    PermissionChecker.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PermissionChecker.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            // requestWindowFeature has to run before any content is set; setContentView only
            // happens later, in CreatePreviewWindow.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // Seeds the inactivity clock so the first onResume does not finish the activity at
            // once.
            timeOfLastActivity = System.currentTimeMillis();
            // Engine start-up is asynchronous and its result arrives in onInit.
            myTTS = new TextToSpeech(this, this);

            // The temp folder receives copied assets, extracted zip contents, the saved
            // Embedded.jpg and the generated Decoded.html.
            pathToTempFiles = getApplicationContext().getExternalFilesDir(null);
            if (pathToTempFiles == null)   // no external storage: the app's own files dir
                pathToTempFiles = getFilesDir();
            // Debug images are saved only if this folder already exists; the code never creates
            // it. Leftover files are deleted so each run's numbering starts clean.
            pathToDebugImages = new File(pathToTempFiles.getAbsolutePath(), "DebugImages");
            if (!pathToDebugImages.exists())
            {
                pathToDebugImages = null;
            }
            else
            {
                String[] fileNames = pathToDebugImages.list();
                if (fileNames != null)
                {
                    for (String filename : fileNames)
                    {
                        File f = new File(pathToDebugImages, filename);
                        f.delete();
                    }
                }
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "DorlaRo onCreate: " + e.getMessage());
        }

        // Copies these assets beside the generated pages, so a page loaded from that folder can
        // refer to them by bare file name.
        ImageUtilities.PlaceAssetFileOnDisk("logosm.png", pathToTempFiles.getAbsolutePath(), getAssets(), TAG);
        ImageUtilities.PlaceAssetFileOnDisk("style.css", pathToTempFiles.getAbsolutePath(), getAssets(), TAG);
        if (m_UseHalalSkins)
        {
            // The generated HTML refers to halal_logo.png by relative name, so it must sit in the
            // same folder as Decoded.html.
            ImageUtilities.PlaceAssetFileOnDisk("halal_logo.png", pathToTempFiles.getAbsolutePath(), getAssets(), TAG);
        }
    }

    @Override
    // onResume() is called whenever activity becomes visible again
    protected void onResume() {
        super.onResume();
        // Example: the last activity was at t=0 s and the user comes back at t=130 s; 130 000 > 0
        // + 120 000, so the activity finishes instead of reopening the camera.
        if (System.currentTimeMillis() > timeOfLastActivity + programTimeout) {
            finish();
            return;
        }
        CreatePreviewWindow();
        timeOfLastActivity = System.currentTimeMillis();
    }

    @Override
    // onPause() is called whenever activity loses focus for any reason
    protected void onPause() {
        super.onPause();
        // Releases the camera and detaches the frame callback; onResume rebuilds the whole preview
        // afterwards.
        StopCamera();
    }

    @Override
    // onDestroy() is called automatically at program exit
    protected void onDestroy() {
        super.onDestroy();
        // Releases the speech engine; onDestroy is its only shutdown point.
        if (myTTS != null) {
            myTTS.shutdown();
            myTTS = null;
        }
    }

    public void onClick(View view)
    {
    }

    /**
     * Must run after setContentView, because addContentView layers the full-screen skin over the
     * views already present.
     */
    void AddCustomSkinView()
    {
        if (m_UseHalalSkins)
        {
            LayoutInflater inflater = LayoutInflater.from(getBaseContext());
            CustomSkinView = inflater.inflate(R.layout.halal_skin, null);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            addContentView(CustomSkinView, params);
        }
    }

    // CreatePreviewWindow() is called several times to display the live camera preview window
    void CreatePreviewWindow() {

        // Called from onResume, Scan Again and after automatic speech. setContentView discards the
        // current views, including any result WebView, and the new surface's surfaceChanged adds a
        // fresh buttonView.
        try {
            // This automatically causes the surfaceChanged() method to be called which in turn
            // causes StartPreview() to be called. Together, these really handle initialization
            // of the preview window.
            setContentView(new Preview(this));
            AddCustomSkinView();
        }
        catch (Exception e) {
            Log.e(TAG, "DorlaRo CreatePreviewWindow: " + e.getMessage());
        }
    }

    /**
     * Reads, changes and writes back a single raw camera parameter. Any exception is swallowed,
     * including one from a null or released camera or a rejected value, so the LED toggle and
     * StopCamera carry on.
     */
    void SetParameterButIgnoreError(Camera camera, String name, String value) {
        try {
            Camera.Parameters p = camera.getParameters();
            p.set(name, value);
            camera.setParameters(p);
        }
        catch (Exception e) {
        }
    }

    // Preview class handles real-time display of the video from the camera.
    // The bulk of the DorlaRo decoding is done automatically in a background thread.
    private class Preview extends SurfaceView implements SurfaceHolder.Callback {

        /**
         * Registering as the holder callback is what makes surfaceChanged, and so StartPreview,
         * run.
         */
        Preview(Context context) {
            super(context);
            getHolder().addCallback(this);
        }

        public void surfaceCreated(SurfaceHolder surfaceHolder) {
        }
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        }
        /**
         * Can fire more than once; each call builds a new buttonView and calls StartPreview, which
         * closes any camera already open.
         */
        public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int width, int height) {
            canvasSizeX = width;
            canvasSizeY = height;
            // Build a buttonView object based on the view size and number of buttons
            // This will be removed from the screen and replaced by a video view whenever
            // actual barcode information is being displayed.
            buttonView = new ButtonViewBase(getApplicationContext(), NumButtons, canvasSizeX, canvasSizeY)
            {
                // A null camera means a result is on screen, since the display step stops the
                // camera first; that layout offers Scan Again, website and speech. The live layout
                // offers LED, website and HDSecurLink. Slots 3 and 4 are the same in both.
                void DrawButtons(Canvas canvas)
                {
                    // Here is the code to put the actual scan buttons on the screen
                    paint.setTextSize(canvasSizeY / 20);
                    paint.setAntiAlias(true);    // Enable antialiasing

                    if (camera == null) {
                        DrawSingleButton(canvas, paint, "Scan Again", 0, false, BUTTON_ID_SCAN_AGAIN);
                        // The boolean argument is true only where the button has nothing to act
                        // on: non-URL text here, and no torch for the LED.
                        DrawSingleButton(canvas, paint, "Go to Website", 1, !(decodedText.startsWith("http")), BUTTON_ID_GO_TO_WEBSITE);
                        DrawSingleButton(canvas, paint, "Speak Text", 2, false, BUTTON_ID_SPEAK_TEXT);
                    } else {
                        // The LED button label names the action a press will perform
                        switch (LEDstate) {
                            case NOT_AVAILABLE:
                                DrawSingleButton(canvas, paint, "LED n/a", 0, true, BUTTON_ID_LED_TOGGLE);
                                break;
                            case OFF:
                                DrawSingleButton(canvas, paint, "LED ON", 0, false, BUTTON_ID_LED_TOGGLE);
                                break;
                            case ON:
                                DrawSingleButton(canvas, paint, "LED OFF", 0, false, BUTTON_ID_LED_TOGGLE);
                                break;
                        }
                        DrawSingleButton(canvas, paint, "Go to website", 1, false, BUTTON_ID_GO_TO_WEBSITE);
                        DrawSingleButton(canvas, paint, "HDSecurLink", 2, false, BUTTON_ID_HD_SECURLINK);
                    }
                    DrawSingleButton(canvas, paint, "HD Print Mkr", 3, false, BUTTON_ID_PRINT_MAKER);
                    DrawSingleButton(canvas, paint, "Exit " + VERSION_LABEL, 4, false, BUTTON_ID_EXIT);
                }

                void TouchEvent(MotionEvent event)
                {
                    // Only touches in the bottom sixth of the screen count. Example: canvasSizeY
                    // 720 gives 720*5/6 = 600, so raw Y below 600 is ignored. Raw Y is in screen
                    // coordinates, not view coordinates.
                    if (event.getRawY() < canvasSizeY * 5 / 6)
                        return;

                    // Make sure we haven't handled a recent touch event
                    if ((event.getAction() != MotionEvent.ACTION_DOWN) ||
                            (System.currentTimeMillis() - timeOfLastButton < 200))
                    {
                        Log.i(TAG, "DorlaRo: ignoring onTouchEvent because it was too soon since the last button press");
                        timeOfLastActivity = System.currentTimeMillis();
                        return;
                    }
                    timeOfLastButton = System.currentTimeMillis();
                    timeOfLastActivity = timeOfLastButton;

                    if (event.getAction() != MotionEvent.ACTION_DOWN)
                        return;

                    // Both coordinates are divided by the same m_scaleWidth before the hit test.
                    int buttonPressed = WhichButtonPressed(event.getX() / m_scaleWidth, event.getY() / m_scaleWidth);
                    Log.i(TAG, "Button Pressed: " + buttonPressed);
                    switch (buttonPressed)
                    {
                        // NOT_AVAILABLE and UNKNOWN have no case, so the press does nothing;
                        // invalidate redraws the label to show the new action.
                        case BUTTON_ID_LED_TOGGLE:
                            switch (LEDstate)
                            {
                                case OFF:
                                    SetParameterButIgnoreError(camera, "flash-mode", Camera.Parameters.FLASH_MODE_TORCH);
                                    LEDstate = LEDstates.ON;
                                    invalidate();
                                    break;
                                case ON:
                                    SetParameterButIgnoreError(camera, "flash-mode", Camera.Parameters.FLASH_MODE_OFF);
                                    LEDstate = LEDstates.OFF;
                                    invalidate();
                                    break;
                            }
                            break;

                        case BUTTON_ID_SCAN_AGAIN:
                            // Rebuilds the surface, which reopens the camera through
                            // surfaceChanged and StartPreview.
                            CreatePreviewWindow();
                            break;

                        case BUTTON_ID_GO_TO_WEBSITE:
                        {
                            // Decoded text that begins with "http" is opened as a URL; any other
                            // text opens a fixed default address. Either way this activity then
                            // finishes.
                            if (decodedText.startsWith("http")) {
                                Intent callBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(decodedText));
                                startActivity(callBrowser);
                            } else {
                                Intent callBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.barcodevendor.example"));
                                startActivity(callBrowser);
                            }

                            finish();
                        }
                        break;

                        case BUTTON_ID_SPEAK_TEXT:
                        {
                            // Speech runs off the UI thread, using the speakableText prepared by
                            // BackgroundPostDecode.
                            SpeakTask speakTask = new SpeakTask();
                            speakTask.execute(speakableText);
                        }
                        break;

                        case BUTTON_ID_HD_SECURLINK:
                            // The next decode attempt calls the decoder with zero sizes instead of
                            // the normal decode, skips the debug image and clears this flag.
                            // StartPreview also clears it.
                            clickHDSecurLink = true;   // processed in the next BackgroundTryDecode run
                            break;

                        case BUTTON_ID_PRINT_MAKER:
                        {
                            Log.i(TAG, "DorlaRo: Print Maker button pressed...");

                            // Hands over to DeviceControlActivity and finishes this one, so
                            // leaving that screen does not return here.
                            Intent callController = new Intent(thisActivity, DeviceControlActivity.class);
                            startActivity(callController);

                            finish();
                        }
                        break;

                        case BUTTON_ID_EXIT:
                        {
                            // The camera stops first, so no further frames start decode attempts
                            // before the native call and finish.
                            StopCamera();
                            DecodeDorlaRo(null, 0, 0);
                            finish();
                        }
                        break;
                    }
                }
            };
            // Layers the buttons over the full surface, on top of the Preview view just set.
            addContentView(buttonView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // start up the preview, thereby seeding the chain of callbacks
            StartPreview(surfaceHolder);
        }
    }

    // StartPreview() is called by our version of surfaceChanged()
    void StartPreview(SurfaceHolder surfaceHolder) {
        try {
            // A pending HDSecurLink request from an earlier preview is dropped.
            clickHDSecurLink = false;
            thisActivity = this;

            // The call to open the camera here is particular to DorlaRo.
            // By default, it is setup to use the back or main or primary imaging camera.
            // If there is a need to change this, it is done here.
            StopCamera();   // a surface that changes again opens the camera anew
            // Camera.open() without an argument opens the first back-facing camera.
            camera = Camera.open();
            Camera.Parameters p = camera.getParameters();

            // Some screen sizes get a hardwired preview resolution
            if (canvasSizeY == 552)
                { previewSizeX = 1024; previewSizeY = 560; }
            else if (canvasSizeX == 1280 && canvasSizeY == 720)
                { previewSizeX = 1280; previewSizeY = 720; }
            else {
                // Scroll through all the supported preview sizes and choose the largest one
                previewSizeX = 0;
                previewSizeY = 0;

                List<Camera.Size> sizes = p.getSupportedPreviewSizes();
                for (int i = 0; i < sizes.size(); i++) {
                    Camera.Size foundSize = sizes.get(i);
                    Log.i(TAG, "DorlaRo supported preview size " + foundSize.width + "x" + foundSize.height);
                    if (foundSize == null) continue;
                    try {
                        p.setPreviewSize(foundSize.width, foundSize.height);
                        Log.i(TAG, "DorlaRo supported preview size " + foundSize.width + "x" + foundSize.height
                                + " -> " + p.getPreviewSize().width + "x" + p.getPreviewSize().height);
                        if (p.getPreviewSize().width * p.getPreviewSize().height > previewSizeX * previewSizeY) {
                            previewSizeX = p.getPreviewSize().width;
                            previewSizeY = p.getPreviewSize().height;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "DorlaRo setPreviewSize: " + e.getMessage());
                    }
                }
            }

            // turn on autofocus and torch and other resolution settings
            switch(LEDstate)
            {
                // On the first probe the torch is turned on if the camera supports torch mode,
                // otherwise the state becomes NOT_AVAILABLE. Fetching fresh parameters here
                // discards the sizes tried in the loop.
                case UNKNOWN:
                    LEDstate = LEDstates.NOT_AVAILABLE;   // Assume the worst, and let it prove otherwise...
                    p = camera.getParameters();
                    List<String> flashModes = p.getSupportedFlashModes();
                    if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
                    {
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        LEDstate = LEDstates.ON;
                    }

                    break;

                // OFF leaves the flash mode as the newly opened camera has it; ON re-applies the
                // torch, which StopCamera switched off on the previous camera.
                case OFF:
                    break;

                case ON:
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    break;
            }
            // The chosen size is applied here because the parameters now hold either the last size
            // tried in the loop or fresh values.
            p.setPreviewSize(previewSizeX, previewSizeY);
            // An NV21 frame is a width*height luma plane followed by interleaved chroma at quarter
            // resolution, width*height*3/2 bytes in all. The decoder gets the luma plane; debug
            // saves get the whole frame.
            p.setPreviewFormat(ImageFormat.NV21);   // This is the default format
            camera.setParameters(p);

            // Fit the preview into the surface frame, keeping its aspect ratio
            float scaleX = (float)surfaceHolder.getSurfaceFrame().width() / previewSizeX;
            float scaleY = (float)surfaceHolder.getSurfaceFrame().height() / previewSizeY;
            float scale = Math.min(scaleX, scaleY);
            int x = (int)(previewSizeX * scale);
            int y = (int)(previewSizeY * scale);
            surfaceHolder.getSurfaceFrame().set(0, 0, x, y);

            // The display surface is attached before startPreview; focus mode follows in a second
            // setParameters once the preview is running.
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            Log.i(TAG, "DorlaRo using preview size " + previewSizeX + "x" + previewSizeY);

            p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(p);

            // Installed last, so frames reach onPreviewFrame only after the camera is fully
            // configured. bgData keeps the array passed with each frame.
            camera.setPreviewCallback(new PreviewCallback());
        } catch (Exception e) {
            Log.e(TAG, "DorlaRo StartPreview: " + e.getMessage());
        }
    }
    /**
     * Turns off the torch and detaches the callback before stopping and releasing, so no frame
     * arrives for a released camera. It does nothing when camera is already null. Setting camera
     * to null also switches DrawButtons to the result layout.
     */
    void StopCamera() {
        Log.i(TAG, "DorlaRo StopCamera() called");
        try {
            if (camera != null) {
                SetParameterButIgnoreError(camera, "flash-mode", Camera.Parameters.FLASH_MODE_OFF);
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
                Log.i(TAG, "DorlaRo camera is now null");
            }
        } catch (Exception e) {
            Log.e(TAG, "DorlaRo StopCamera: " + e.getMessage());
        }
    }

    private class PreviewCallback implements Camera.PreviewCallback {

        /**
         * Reads the page line by line and copies each asset named in a src="..." attribute into
         * the temp folder under the same name. When a key="..." attribute directly follows, the
         * asset is AES-decrypted with the SHA-256 digest of that key as a 256-bit key.
         */
        private void HandleAssetFileCopy(String htmlFileName) {
            // The html file contains embedded references to images, either in assets
            // or in the temporary file storage area.

            try {
                BufferedReader br = new BufferedReader(new FileReader(pathToTempFiles.getAbsolutePath() + "/" + htmlFileName));
                String str;
                while ((str = br.readLine()) != null) {
                    // a key found on this line also applies to later references on the same line
                    String key = "";
                    // look for 'src="' within the string
                    int start = -1;
                    // ...and keep looking through this line for further references...
                    while ((start = str.indexOf("src=\"", start + 1)) >= 0) {
                        // Skips the 5 characters of src=". Example: in <img src="a.png" key="k">,
                        // the match is at 5, the name spans 10 to 14 and the closing quote is at
                        // 15.
                        int startfilename = start + 5;
                        int endfilename = str.indexOf("\"", startfilename);
                        // A reference with no closing quote ends the scan of that line.
                        if (endfilename < 0)
                            break;
                        String filename = str.substring(startfilename, endfilename);

                        // Continuing the example, " key=\"" starts at 16, so the key starts at
                        // 15+7 = 22 and is "k".
                        if (str.startsWith(" key=\"", endfilename + 1)) {
                            int startkey = endfilename + 7;
                            int endkey = str.indexOf("\"", startkey);
                            if (endkey > 0)
                                key = str.substring(startkey, endkey);
                        }

                        // This almost surely fails for external files
                        try {
                            // The asset's length sizes the buffer; the asset is then reopened as a
                            // stream and read completely.
                            AssetFileDescriptor assetFd = getAssets().openFd(filename);
                            byte[] buffer = new byte[(int) assetFd.getLength()];
                            assetFd.close();
                            InputStream istream = getAssets().open(filename);
                            new DataInputStream(istream).readFully(buffer);
                            if (key.length() > 0) {
                                byte[] keyHash = MessageDigest.getInstance("SHA-256").digest(key.getBytes());
                                SecretKeySpec skeySpec = new SecretKeySpec(keyHash, "RAW");
                                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                                cipher.init(Cipher.DECRYPT_MODE, skeySpec);
                                buffer = cipher.doFinal(buffer);
                            }

                            // Overwrites any file of the same name already in the temp folder.
                            File file = new File(pathToTempFiles + "/" + filename);
                            OutputStream ostream = new FileOutputStream(file);
                            ostream.write(buffer);
                            istream.close();
                            ostream.close();
                        } catch (IOException e) {
                            // Only I/O failures are caught per reference, so a name missing from
                            // assets is skipped and the scan goes on. Cipher failures reach the
                            // outer catch and stop processing the rest of the page.
                            Log.e(TAG, "Can't find " + filename + ":", e);
                        }
                    }
                }
                br.close();
            } catch (Exception e) {
                Log.e(TAG, "DorlaRo HandleAssetFileCopy: " + e.getMessage());
            }
        }   // HandleAssetFileCopy()

        /**
         * Frames arrive on the thread that opened the camera, the UI thread here, so view changes
         * are made directly. A ready result takes priority over starting a new decode.
         */
        public void onPreviewFrame(byte[] data, Camera c) {
            if (fileToDisplay != null) {
                // Image was found during the last background decode attempt

                String filename = fileToDisplay;
                // Cleared at once so the result is shown a single time.
                fileToDisplay = null;

                // Make sure all references found in this htm file are present in the temporary area
                HandleAssetFileCopy(filename);

                // Detaching the callback makes this the last frame, and the null camera makes the
                // buttons switch to the result layout.
                StopCamera();

                WebView assetWebView = new WebView(thisActivity);
                assetWebView.clearCache(true);
                assetWebView.getSettings().setBuiltInZoomControls(true);
                assetWebView.getSettings().setSupportZoom(true);
                assetWebView.getSettings().setAllowFileAccess(true);
                String filepath = "file://" + pathToTempFiles.getAbsolutePath() + "/" + filename;
                Log.i(TAG, "Loading HTML File: " + filepath);
                assetWebView.loadUrl(filepath);
                setContentView(buttonView);
                // The WebView covers 80% of the height (5/6.25), for example 576 of 720 pixels,
                // which leaves the bottom band for the buttons.
                addContentView(assetWebView, new ViewGroup.LayoutParams(canvasSizeX, (int)Math.round(canvasSizeY * 5 / 6.25)));

                if (autoSpeakMode) {
                    speech(speakableText, true);   // "true" triggers automatic re-try of decodes after speech is complete
                }
            }
            else if (bgData == null) {
                // Camera is running standard preview mode, and the last DorlaRo decode attempt (if any) is finished.
                // Set up the next decode attempt...

                bgData = data;   // pointer to current preview data
                AsyncTask.execute(new BackgroundTryDecode());
            }
        }   // onPreviewFrame()
    }

    private class BackgroundTryDecode implements Runnable {
        public void run() {
            try {
                // Copies only the luma plane into a new direct buffer each attempt; 1280x720 gives
                // 921 600 bytes. On failure bgData is released so the next frame can try again.
                directBuffer = ByteBuffer.allocateDirect(previewSizeX * previewSizeY);
                directBuffer.put(bgData, 0, previewSizeX * previewSizeY);
            } catch (Exception e) {
                Log.e(TAG, "DorlaRo directBuffer: " + e.getMessage());
                bgData = null;    // Tell preview handler that we're done if error occurs.
                return;           // This terminates the current thread.
            }

            //////////////////////////////
            // Passed buffer setup stage
            //////////////////////////////

            if (System.currentTimeMillis() > timeOfLastActivity + programTimeout)
            {
                decodedText = "No barcode was actually read.  This message appears if nothing is read for " +
                        (programTimeout / 1000) + " seconds.  This prevents battery drain from the camera being left on inadvertently.";
                bgRetCode = decodedText.length() + 1;

                AsyncTask.execute(new BackgroundPostDecode());  // Proceed to next thread.

                return;
            }

            // Saves the whole NV21 frame before decoding as X01.bmp to X99.bmp; for example,
            // attempt 7 becomes X07.bmp. Saving stops after attempt 99.
            if ((pathToDebugImages != null) && !clickHDSecurLink) {
                attempts++;
                if (attempts < 100) {
                    String filename = "X" + (attempts / 10) + (attempts % 10) + ".bmp";
                    ImageUtilities.SaveBitmap(bgData, previewSizeX, previewSizeY * 3 / 2, filename, TAG, pathToDebugImages);
                    Log.i(TAG, "DorlaRo: saved " + filename);
                }
            }

            int retval = 0;
            // Exactly one decoder call runs, depending on whether HDSecurLink was pressed.
            if (!clickHDSecurLink)
            {
                Log.i(TAG, "DorlaRo: calling DecodeDorlaRo(" + previewSizeX + ", " + previewSizeY + ")");
                retval = DecodeDorlaRo(directBuffer, previewSizeX, previewSizeY);
                Log.i(TAG, "DorlaRo: back from DecodeDorlaRo with retCode = " + retval);
            }
            if (clickHDSecurLink) {
                retval = DecodeDorlaRo(directBuffer, 0, 0);
                Log.i(TAG, "DorlaRo: DecodeDorlaRo(0, 0) returned " + retval);
            }

            /////////////////////////////////////////////////////////////
            // Decode complete.  See if we want to save images.
            /////////////////////////////////////////////////////////////

            if (clickHDSecurLink) {
                clickHDSecurLink = false;
            } else if ((pathToDebugImages != null) && (attempts < 100)) {
                String filename = "X" + (attempts / 10) + (attempts % 10) + ".bmp";
                File testfile = new File(pathToDebugImages, filename);
                if (retval > 0) {
                    testfile.renameTo(new File(testfile.getAbsolutePath().replace('X', 'P')));  // Pass
                } else {
                    testfile.renameTo(new File(testfile.getAbsolutePath().replace('X', 'F')));  // Fail
                }
            }

            // No result: releasing bgData lets the next preview frame start a new attempt.
            if (retval <= 0) {
                bgData = null;    // Tell preview handler that we're done if error occurs
                return;           // This terminates the current thread
            }

            ((Buffer) directBuffer).rewind();
            // The earlier put left the position at the end, so it is reset first. Result bytes
            // then overwrite the frame array, so retval must not exceed its length
            // (width*height*3/2).
            directBuffer.get(bgData, 0, retval);

            decodedText = "";
            // Reads bytes up to the zero terminator, one char per byte (0 to 255). Example: 0x48
            // 0x69 0x00 gives "Hi".
            for (int i = 0; bgData[i] != 0; i++) {
                decodedText += (char) (bgData[i] & 0xFF);
            }
            // The word may appear anywhere, in any case; the text is replaced by a confirmation.
            if (decodedText.toLowerCase(Locale.US).contains("autospeak")) {
                autoSpeakMode = true;
                decodedText = "Automatic speech mode activated.";
            }

            bgRetCode = retval;
            AsyncTask.execute(new BackgroundPostDecode());  // Proceed to next thread.
        }   // run()
    }   // BackgroundTryDecode()

    private class BackgroundPostDecode implements Runnable {
        // runs on a separate background thread
        public void run() {
            // data holds the text, a zero byte, then any embedded file bytes; retval is their
            // total count.
            byte[] data = bgData;
            int retval = bgRetCode;
            Log.i(TAG, "DorlaRo postDecodeTask running with bgRetCode = " + bgRetCode + " and decodedText = " + decodedText);

            // See if the text starts with a '~'-terminated prefix that names a file
            int iFileName = decodedText.indexOf('~');
            if (iFileName >= 0) {
                InputStream inputStream = null;
                AssetManager assetManager = getAssets();
                for (int category = 0; category < 2; category++) {
                    try {
                        String[] strArray = (category == 0) ? assetManager.list("") : pathToTempFiles.list();
                        for (String strName : strArray) {
                            // The prefix includes the '~'. Asset-root names are searched first,
                            // then temp-folder names, and the first name starting with the prefix
                            // is opened.
                            if (strName.startsWith(decodedText.substring(0, iFileName + 1))) {
                                if (category == 0)
                                    inputStream = assetManager.open(strName);
                                else
                                    inputStream = new FileInputStream(new File(pathToTempFiles, strName));
                                break;
                            }
                        }
                    } catch (Exception e) {
                        inputStream = null;
                    }

                    if (inputStream != null)
                        break;
                }

                if (inputStream != null) {
                    byte[] readBuffer = new byte[64 * 1024];
                    // Rebuilds data as the text after the '~' plus its terminator, then appends
                    // the whole file. Example: "ab~Hi" with retval 6 gives data 'H','i',0 (3
                    // bytes), and decodedText becomes "Hi".
                    data = new byte[retval - iFileName - 1];
                    byte[] readMe = (decodedText + '\0').getBytes();
                    System.arraycopy(readMe, iFileName + 1, data, 0, data.length);
                    decodedText = decodedText.substring(iFileName + 1);

                    // Reads in 64 KB chunks and regrows the array each time; a read error is
                    // treated as end of file.
                    while (true) {
                        int readCount = -1;
                        try {
                            readCount = inputStream.read(readBuffer);
                        } catch (Exception e) {
                        }
                        if (readCount < 0)
                            break;
                        byte[] newData = new byte[data.length + readCount];
                        System.arraycopy(data, 0, newData, 0, data.length);
                        System.arraycopy(readBuffer, 0, newData, data.length, readCount);
                        data = newData;
                    }
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                    }
                    // The count now covers the shortened text, its terminator and the whole file.
                    retval = data.length;
                }
            }

            // At this point, the decoded barcode is stored in decodedText, possibly followed
            // by picture or zip data.  If so, the array index of this data is iFirstByteOfImageFile.
            int iFirstByteOfImageFile = decodedText.length() + 1;
            int imageFileLength = retval - iFirstByteOfImageFile;
            boolean JPEGfile = false;
            boolean PNGfile = false;
            boolean ZIPfile = false;
            // Recognised by standard signatures: ZIP starts with "PK", JPEG with 0xFF 0xD8 and PNG
            // with 0x89 'P'.
            if (imageFileLength > 0)
            {
                byte b1 = data[iFirstByteOfImageFile];
                ZIPfile  = ((b1 & 0xff) == 'P') && ((data[iFirstByteOfImageFile + 1] & 0xff) == 'K');
                JPEGfile = ((b1 & 0xff) == 0xff) && ((data[iFirstByteOfImageFile + 1] & 0xff) == 0xd8);
                PNGfile  = ((b1 & 0xff) == 0x89) && ((data[iFirstByteOfImageFile + 1] & 0xff) == 0x50);
            }

            String imageFile = null;
            int scaledPictureX = 0;
            int scaledPictureY = 0;
            // Speech text and language are reset for every result; only a zip whose native
            // language is SPANISH switches to Spanish (Mexico).
            speakableText = "";
            myTTS.setLanguage(Locale.US);

            // The call to zipManager.unZip() automatically creates any associated files and returns
            // the image file (if not text), which is stored in the variable "imageFile".
            // We end up with a properly formatted "decodedText" variable, ready for display
            if (ZIPfile)
            {
                DorlaRoZipManager zipManager = new DorlaRoZipManager();
                imageFile = zipManager.unZip(data, iFirstByteOfImageFile, imageFileLength, pathToTempFiles.getAbsolutePath());
                speakableText = zipManager.GetSpeakableText();
                if (zipManager.GetNativeLanguage().equals("SPANISH"))
                {
                    Locale spanishLocaleMEX = new Locale("spa", "MEX");
                    myTTS.setLanguage(spanishLocaleMEX);
                }

                // A non-null name skips the HTML generation below because ZIPfile stays true, so
                // that name is what gets displayed. A leading '*' is stripped and the text
                // cleared.
                if (imageFile == null)
                {
                    decodedText = "Internal zip error";
                    ZIPfile = false;   // the error text becomes the page
                }
                else if (!imageFile.startsWith("*"))
                {
                    decodedText = "<html><img src=\"" + imageFile + "\"></html>";
                }
                else
                {
                    decodedText = "";
                    imageFile = imageFile.substring(1);
                }
            }
            else if ((JPEGfile || PNGfile)   // a picture that can't be decoded is an unknown file format
                    && (overlayPicture = BitmapFactory.decodeByteArray(data, iFirstByteOfImageFile, imageFileLength)) != null)
            {
                // If we get here, the barcode must have embedded images
                float maxScale;
                // Without text the picture fills the canvas; with text it is limited to half the
                // height and a third of the width. Example: 400x300 on 1280x720 with text gives
                // 360/300 = 1.2, but 400*1.2*3 = 1440 > 1280, so the scale is 426/400 and the
                // picture is 426x319.
                if (decodedText.length() == 0)
                {
                    maxScale = (float) canvasSizeY / overlayPicture.getHeight();
                    if (overlayPicture.getWidth() * maxScale > canvasSizeX)
                        maxScale = (float) canvasSizeX / overlayPicture.getWidth();
                }
                else
                {
                    maxScale = (float) (canvasSizeY / 2) / overlayPicture.getHeight();   // use as much image area as possible, starting at row canvasSizeY / 2
                    if (overlayPicture.getWidth() * maxScale * 3 > canvasSizeX)
                        maxScale = (float) (canvasSizeX / 3) / overlayPicture.getWidth();
                }
                scaledPictureX = (int) (overlayPicture.getWidth() * maxScale);
                scaledPictureY = (int) (overlayPicture.getHeight() * maxScale);
                scaledPicture = Bitmap.createScaledBitmap(overlayPicture, scaledPictureX, scaledPictureY, false);

                try {
                    // store in pathToTempFiles for later reference
                    imageFile = "Embedded.jpg";
                    File file = new File(pathToTempFiles, imageFile);
                    FileOutputStream jpegOutputStream = new FileOutputStream(file);
                    scaledPicture.compress(Bitmap.CompressFormat.JPEG, 90, jpegOutputStream);
                    jpegOutputStream.close();
                }
                catch (Exception e)
                {
                    decodedText = "JPEG error: " + e.getMessage();
                    imageFile = null;
                }
            }
            else
            {
                // If we got here, there were no embedded images or no embedded data at all.
                if (imageFileLength > 0)
                {
                    decodedText = "Unknown file format";
                }
                imageFile = null;
            }

            // Every non-zip result, including the timeout message and error texts, becomes
            // Decoded.html.
            if (!ZIPfile)
            {
                // Strip out any HTML tags and pretty-print the result in our temporary area
                speakableText = StringUtilities.RemoveHtmlTags(decodedText);

                try {
                    // Translate each individual newline to a newline pair with the HTML <br> tag
                    String htmlBody = decodedText.replace("\n", "\n<br>\n");

                    // One fiftieth of the canvas height, but at least 20 px: a height of 720 gives
                    // 14, raised to 20, and 1440 gives 28.
                    int fontsize = canvasSizeY / 50;
                    if (fontsize < 20) fontsize = 20;
                    String rawText = "<p style=\"font-size:" + fontsize + "px\">" + htmlBody + "</p></body></html>";
                    String htmlText = "<html><body><meta charset=\"UTF-8\">";
                    if (imageFile != null) {
                        // picture size as a rounded percentage of the canvas
                        htmlText += "<img src=\"file://" + pathToTempFiles + "/" + imageFile +
                                "\" style=\"float:right;width:" + ((100 * scaledPictureX + canvasSizeX / 2) / canvasSizeX) +
                                "%;height:" + ((100 * scaledPictureY + canvasSizeY / 2) / canvasSizeY) + "%\">" + rawText;
                    } else {
                        htmlText += rawText;
                    }
                    if (m_UseHalalSkins) {
                        htmlText = "<p><img src = \"halal_logo.png\" style = \"float:right;width:180px;height:86px;\";" + ">" + htmlText;
                        htmlText += "</p>";
                    }

                    imageFile = "Decoded.html";
                    File file = new File(pathToTempFiles, imageFile);
                    FileOutputStream updatedHtmlInputStream = new FileOutputStream(file);
                    // Writes one byte per char, keeping each char's low 8 bits, the same mapping
                    // used when the decoder's bytes were turned into text.
                    byte[] buffer = new byte[htmlText.length()];
                    for (int iBuffPos = 0; iBuffPos < htmlText.length(); iBuffPos++) {
                        buffer[iBuffPos] = (byte) (htmlText.charAt(iBuffPos) & 0xFF);
                    }
                    updatedHtmlInputStream.write(buffer);
                    updatedHtmlInputStream.close();
                } catch (Exception e) {
                    Log.e(TAG, "DorlaRo postDecodeTask: " + e.getMessage());
                }
            }

            // Setting fileToDisplay before releasing bgData means no frame can start a new decode
            // before the result is flagged for display.
            fileToDisplay = imageFile;
            bgData = null;   // Tell preview handler that we're done
            Log.i(TAG, "DorlaRo postDecodeTask stopping with fileToDisplay = " + fileToDisplay);
        }   // run()
    }   // BackgroundPostDecode()

    /**
     * Runs speech off the UI thread; the Long result is unused.
     */
    private class SpeakTask extends AsyncTask<String, Void, Long> {
        @Override
        protected Long doInBackground(String... strings) {
            speech(strings[0], false);
            return 0L;
        }
    }

    private void speech(String msg, boolean autoSpeak) {
        // Nothing is spoken, so no utterance callback will come; in auto mode scanning restarts
        // here instead.
        if (msg == null || msg.length() == 0) {
            if (autoSpeak) {
                CreatePreviewWindow();
            }
            return;
        }

        // Keep up with segments that are less than 4000 bytes so Android doesn't throw an error
        ArrayList<String> segments = new ArrayList<>();
        int start = 0;
        while (start < msg.length()) {
            // Example: 10 000 characters with no spaces give segments of 0 to 3900, 3900 to 7800
            // and 7800 to 10 000.
            int end = Math.min(start + 3900, msg.length());
            // To better maintain readability, if there is a space, break the segment there.
            if (end < msg.length()) {
                // Breaks at the last space at or before the limit if one lies past the segment
                // start; that space and any following spaces are skipped.
                int index = msg.lastIndexOf(" ", end);
                if (index > start) {
                    end = index;
                }
            }
            segments.add(msg.substring(start, end));
            start = end;
            // extend to skip any spaces at the beginning
            while ((start < msg.length()) && (msg.charAt(start) == ' ')) {
                start++;
            }
        }

        for (int i = 0; i < segments.size(); i++) {
            // The first segment flushes anything already queued; the rest queue behind it.
            int mode = (i == 0) ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD;
            HashMap<String, String> params = null;
            // Only the final segment carries the ID, so scanning restarts once, after the whole
            // message.
            if (autoSpeak && i == segments.size() - 1) {   // If last emitted message
                params = new HashMap<>();
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, AUTOSPEAK_UTTERANCE);
            }
            myTTS.speak(segments.get(i), mode, params);
        }
    }

    public void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            Log.e(TAG, "DorlaRo: TextToSpeech initialization failed");
            return;
        }

        // Necessary to restart normal video feed for autoSpeakMode after text-to-speech
        myTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            public void onStart(String utteranceId) {
            }

            public void onError(String utteranceId) {
                RestartScanningAfterAutoSpeak(utteranceId);
            }

            public void onDone(String utteranceId) {
                RestartScanningAfterAutoSpeak(utteranceId);
            }
        });
    }

    /**
     * Utterance callbacks arrive off the UI thread, so the rebuild is posted to it, and it is
     * skipped if the activity is finishing.
     */
    private void RestartScanningAfterAutoSpeak(final String utteranceId) {
        if (!AUTOSPEAK_UTTERANCE.equals(utteranceId)) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    CreatePreviewWindow();
                }
            }
        });
    }
}   // DorlaRoReaderApp

/*
 * Runs a landscape screen that connects to a Bluetooth printer through the HPLPP message client,
 * lets the user pick an image from a gallery, and sends it to the printer as a JPEG print job.
 * onCreate reads the device address from the launching Intent and starts the connection, then
 * overlays a custom button view whose touch handler sends each press to an action. The client's
 * listener callbacks set m_Connected, which the Print and Printer Details actions check first.
 * Printer details come from two chained asynchronous reads that build up m_PrinterInformation
 * before a timed dialog shows it.
 */
package com.dorlaro.printmaker;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.hp.lpp.HPLPPBluetoothDevice;
import com.hp.lpp.HPLPPMessageClient;
import com.hp.lpp.HPLPPPrintParameters;
import com.hp.lpp.message.ReadStatusResponseMessage;
import com.hp.lpp.message.ReadSystemAttributeResponseMessage;
import com.hp.lpp.message.ReadSystemConfigResponseMessage;
import com.hp.lpp.message.model.DeviceSupportHelper;
import com.hp.lpp.message.model.FeatureTable;
import com.hp.lpp.message.model.StatusFields;
import com.hp.lpp.message.model.SystemAttributeFields;
import com.hp.lpp.message.model.SystemConfigAttribute;
import com.hp.lpp.message.model.TargetEvent;
import com.hp.lpp.transport.TransportInterface;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Handles presses through the ButtonViewBase touch override set up in onCreate; the
 * View.OnClickListener method is empty.
 */
public class DeviceControlActivity extends Activity implements View.OnClickListener {

    /**
     * Full-screen button overlay created in onCreate; its anonymous subclass draws the five
     * buttons and turns presses into actions.
     */
    ButtonViewBase m_ButtonView= null;

    private final static String TAG = DeviceControlActivity.class.getSimpleName();
    public final static String ACTION_GATT_CONNECTION_SUCCESS = "Connection Success";
    private String m_DeviceName, m_DeviceAddress;
    /**
     * Null until onCreate gets both device extras, and set back to null in onDestroy; every
     * printer call goes through it.
     */
    HPLPPMessageClient m_hplppMessageClient;
    /**
     * Written only by onConnectedStateChanged; Print and Printer Details refuse to act and show a
     * toast while it is false.
     */
    private boolean m_Connected = false;
    private ImageView m_ImageView1;
    private static final int PICK_IMAGE = 100;
    /**
     * Set true only after a non-null bitmap reaches m_ImageView1, which is what lets sendPrintJob
     * cast its drawable to BitmapDrawable.
     */
    private boolean m_ImageSelected= false;
    /**
     * Cleared on each Printer Details press, then filled by the battery read and appended to by
     * the firmware read before it is shown.
     */
    String m_PrinterInformation;
    /**
     * Gives the anonymous ButtonViewBase a reference to the activity for building Intents, since
     * `this` inside it is the view.
     */
    Activity m_ThisActivity = null;

    /**
     * These finals have constant initializers, so they can serve as case labels in the TouchEvent
     * switch.
     */
    final int ButtonID_SelectImage = 11;
    final int ButtonID_Print= 12;
    final int ButtonID_Connect= 13;
    final int ButtonID_PrinterDetails=14;
    final int ButtonID_ScanAgain= 15;
    /**
     * Matches the five DrawSingleButton calls, which use slots 0 to 4.
     */
    final int m_NumButtons= 5;

    /**
     * Reads the system display metrics, so the values follow the current orientation; onCreate
     * forces landscape.
     */
    public int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
    /**
     * Forces landscape, starts the printer connection when both device extras are present,
     * restores any saved image and then lays the button overlay over the inflated layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_control_activity);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        m_ThisActivity= this;

        final Intent intent = getIntent();
        // The extra keys are resource ids turned into decimal text, not the strings the resources
        // hold, so the sender must build its keys the same way. If either extra is missing, no
        // client is created and m_Connected stays false.
        if(intent.hasExtra(String.valueOf(R.string.EXTRAS_DEVICE_NAME)) && intent.hasExtra(String.valueOf(R.string.EXTRAS_DEVICE_ADDRESS))) {
            m_DeviceName = intent.getStringExtra(String.valueOf(R.string.EXTRAS_DEVICE_NAME));
            m_DeviceAddress = intent.getStringExtra(String.valueOf(R.string.EXTRAS_DEVICE_ADDRESS));

            // Rebuilds the BluetoothDevice from its address string, because only the name and
            // address arrive through the Intent.
            final BluetoothManager bluetoothManager= (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            BluetoothAdapter mBluetoothAdapter= bluetoothManager.getAdapter();
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(m_DeviceAddress);

            convertBleToBtc(device);
        }
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        m_ImageView1 = findViewById(R.id.imageView1);
        m_ImageView1.setDrawingCacheEnabled(true);
        // An image picked earlier is kept in bitmapSingleTon by onActivityResult, so a new
        // instance of this activity shows it again and allows printing without another pick.
        if (bitmapSingleTon.getInstance().hasBitmap())
        {
            m_ImageView1.setImageBitmap(bitmapSingleTon.getInstance().getBitmap());
            m_ImageSelected= true;
        }


        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        m_ButtonView= new ButtonViewBase(this.getApplicationContext(), m_NumButtons, getScreenWidth(), getScreenHeight())
        {
            // Text size is one twentieth of canvasSizeY, so a canvasSizeY of 1080 gives 54. The
            // slot numbers passed to DrawSingleButton must match the ButtonID constants that
            // WhichButtonPressed returns.
            @Override
            void DrawButtons(Canvas canvas)
            {
                //Text scaling
                paint.setTextSize(canvasSizeY/ 20);
                paint.setAntiAlias(true);

                //Draw Select Image  button
                DrawSingleButton(canvas, paint, "Select Image", 0, false, ButtonID_SelectImage);

                //Draw Print  button
                DrawSingleButton(canvas, paint, "Print", 1, false, ButtonID_Print);

                //Draw Connect  button
                DrawSingleButton(canvas, paint, "Connect", 2, false, ButtonID_Connect);

                //Draw Printer Details  button
                DrawSingleButton(canvas, paint, "Printer Details", 3, false, ButtonID_PrinterDetails);

                //Draw Scan Again button
                DrawSingleButton(canvas, paint, "Scan Again", 4, false, ButtonID_ScanAgain);

            }//DrawButtons

            // Reacts only to ACTION_DOWN, so each touch triggers at most one action.
            @Override
            void TouchEvent(MotionEvent motionEvent) {

                float x, y;
                int buttonID;
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                {
                    x= motionEvent.getX();
                    y= motionEvent.getY();
                    // Both coordinates are divided by m_scaleWidth before WhichButtonPressed
                    // hit-tests them against the drawn buttons.
                    x /= m_scaleWidth;
                    y /= m_scaleWidth;
                    buttonID= WhichButtonPressed(x, y);
                    Log.i(TAG, "Button Pressed: "+buttonID);
                    switch(buttonID)
                    {
                        case ButtonID_SelectImage:
                            //Select Image
                            openGallery();
                            break;
                        // Printing needs a live connection first and then a selected image; either
                        // missing case only shows a toast.
                        case ButtonID_Print:
                            //Print
                            if (m_Connected) {
                                if (m_ImageSelected) {
                                    sendPrintJob();
                                } else
                                    Toast.makeText(DeviceControlActivity.this, R.string.NEED_TO_SELECT_IMAGE, Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                Toast.makeText(DeviceControlActivity.this, R.string.PRINTER_CONNECTION_NEEDED, Toast.LENGTH_LONG).show();
                            }
                            break;
                        // Connect and Scan Again both start another activity and finish this one,
                        // which ends up in onDestroy and disconnects the client.
                        case ButtonID_Connect:
                            //Connect
                            Intent scanForPrintersIntent = new Intent(m_ThisActivity, ScanForPrinters.class);
                            startActivity(scanForPrintersIntent);
                            finish();
                            break;
                        case ButtonID_PrinterDetails:
                            //Printer Details
                            if (m_Connected)
                            {
                                // Reset before the read chain starts, because both callbacks
                                // append to this field.
                                m_PrinterInformation= "";//Reset printer information
                                readBatteryStatus();
                            }
                            else
                                Toast.makeText(DeviceControlActivity.this, R.string.PRINTER_CONNECTION_NEEDED, Toast.LENGTH_LONG).show();
                            break;
                        case ButtonID_ScanAgain:
                            //Scan Again
                            Intent readerIntent= new Intent(m_ThisActivity, DorlaRoReaderApp.class);
                            startActivity(readerIntent);
                            finish();

                            break;
                        default:
                            break;
                    }//switch
                }//DOWN
            }//TouchEvent
        };//m_ButtonView
        // Added on top of the layout set by setContentView, at full width and height.
        this.addContentView(m_ButtonView, params);

    }//onCreate


    /**
     * Wraps the device for the HPLPP library, builds the client with a listener for its events and
     * calls connect. The result arrives later through onConnectedStateChanged and is not returned
     * here.
     */
    private void convertBleToBtc(BluetoothDevice device)
    {
        HPLPPBluetoothDevice hplppBluetoothDevice = new HPLPPBluetoothDevice(device);
        FeatureTable ft= new FeatureTable();
        DeviceSupportHelper dsh = new DeviceSupportHelper(ft);
        // The listener calls may arrive off the UI thread, which is why every toast in them is
        // posted through runOnUiThread.
        HPLPPMessageClient.HPLPPListener hplppListener = new HPLPPMessageClient.HPLPPListener() {
            // CONNECTED and DISCONNECTED toggle m_Connected; CONNECTING only shows a toast and
            // leaves the flag as it was.
            @Override
            public void onConnectedStateChanged(TransportInterface.ConnectedState connectedState) {
                Log.d("Connection State",connectedState.toString());
                if(connectedState == TransportInterface.ConnectedState.DISCONNECTED){
                    updateConnectionState(R.string.disconnected);
                    m_Connected = false;
                }
                else if(connectedState == TransportInterface.ConnectedState.CONNECTED) {
                    updateConnectionState(R.string.connected);
                    m_Connected = true;
                }
                else if(connectedState == TransportInterface.ConnectedState.CONNECTING) {
                    updateConnectionState(R.string.connecting);
                }
            }

            // Only a DISCONNECTED onboarding state is reported to the user, shown as a failed
            // print job send.
            @Override
            public void onOnboardingStateChanged(TransportInterface.OnboardingState onboardingState) {
                if (onboardingState == TransportInterface.OnboardingState.DISCONNECTED) {
                    Log.d("LOG_TAG", "Send Error");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(DeviceControlActivity.this, "Print job send failed", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onOperationProgress(HPLPPMessageClient.Operation operation, final float progress) {
                if (operation == HPLPPMessageClient.Operation.UPDATE) {
                    Log.d("LOG_TAG", "Seding Progress: " + progress);
                    if (progress > 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                }
            }

            @Override
            public void onOperationCompleted(HPLPPMessageClient.Operation operation) {
                if (operation == HPLPPMessageClient.Operation.UPDATE) {
                    Log.d("LOG_TAG", "Send Completed");
                    applyUpdate();
                }
            }

            // Only errors for the UPDATE operation are shown; errors for other operations are
            // ignored here.
            @Override
            public void onOperationError(HPLPPMessageClient.Operation operation, final Exception error) {
                if (operation == HPLPPMessageClient.Operation.UPDATE) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String err_message= "Printer Error: " + error.getMessage();
                            Log.e("LOG_TAG", err_message);
                            Toast.makeText(DeviceControlActivity.this, err_message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onOperationPaused(HPLPPMessageClient.Operation operation) {
                if (operation == HPLPPMessageClient.Operation.UPDATE) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(DeviceControlActivity.this, "Firmware sending paused", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

            // The job id is taken as a boxed Short and shown to the user once the printer has
            // created the job.
            @Override
            public void onPrintJobCreated(Short aShort) {
                Log.d("Print Job",aShort.toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(DeviceControlActivity.this, "Print job created. Job id: " + aShort.toString(), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void sendAnalyticsEvent(String s, String s1, String s2) {

            }

            @Override
            public void onConnectionFull() {
                Log.d("Connection full", "full");
            }

            @Override
            public void onBluetoothStackError(Exception e) {
                Log.d("Exception",e.toString());
            }

            // The payload's hashCode is compared with the EngineMessageType codes. Only door open,
            // missing pen and low ink have messages; any other code, the battery codes included,
            // leaves errorString empty and shows nothing.
            @Override
            public void onTargetEvent(TargetEvent targetEvent) {
                Log.d("Target Event",targetEvent.toString());
                if(targetEvent.getPayload()!=null) {
                    String errorString = "";
                    switch (targetEvent.getPayload().hashCode()) {
                        case EngineMessageType.doorOpen: {
                            errorString = "The door or cover must be closed to print. Check that it is completely closed.";
                            break;
                        }
                        case EngineMessageType.penMissing: {
                            errorString = "The  pen appears to be missing or incorrectly installed. Make sure pen is properly installed.";
                            break;
                        }
                        case EngineMessageType.lowOnInk: {
                            errorString = "Printer has low ink.Make sure printer has enough ink";
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // An empty string means the code was not matched, so no toast is posted.
                    if (errorString.length() > 0) {
                        final String alert = errorString;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(DeviceControlActivity.this, alert, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        };
        this.m_hplppMessageClient= new HPLPPMessageClient(this.getApplicationContext(),hplppBluetoothDevice,dsh,hplppListener);
        m_hplppMessageClient.connect();
    }

    /**
     * Integer event codes that onTargetEvent compares against; they are compile-time constants, so
     * they can be case labels.
     */
    public class EngineMessageType {

        //Errors
        public static final int penMissing = 66103;
        public static final int lowOnInk = 66108;
        public static final int doorOpen = 66120;
        public static final int lowBattery = 66149;
        public static final int veryLowBattery = 66148;
        public static final int criticalBattery = 66147;
    }
    @Override
    public void onClick(View v)  {


    }//onClick


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnects a client that is connected or still connecting. The client reference is dropped
        // either way.
        if(m_hplppMessageClient != null) {
            this.m_hplppMessageClient.disconnect();
            m_Connected= false;
        }
        this.m_hplppMessageClient= null;
    }

    /**
     * Turns a string resource id into a long toast on the UI thread, so the listener's connection
     * callbacks can call it.
     */
    private void updateConnectionState(final int resourceId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DeviceControlActivity.this, getResources().getString(resourceId), Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Asks any app that serves image content to return one; the chosen Uri comes back to
     * onActivityResult under PICK_IMAGE.
     */
    private void openGallery() {
        Intent gallery = new Intent();
        gallery.setType("image/*");
        gallery.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(gallery, PICK_IMAGE);
    }

    private void readSysConfigs() {
        if (m_Connected) {
            SystemConfigAttribute[] systemConfigAttributes = new SystemConfigAttribute[7];
            systemConfigAttributes[0] = SystemConfigAttribute.SLEEP_TIMER;
            systemConfigAttributes[1] = SystemConfigAttribute.OFF_TIMER;
            systemConfigAttributes[2] = SystemConfigAttribute.VOLUME_LEVEL;
            systemConfigAttributes[3] = SystemConfigAttribute.HAPTIC_LEVEL;
            systemConfigAttributes[4] = SystemConfigAttribute.HOSTS_THRESHOLD;
            systemConfigAttributes[5] = SystemConfigAttribute.PAUSE_PRINTING;
            systemConfigAttributes[6] = SystemConfigAttribute.USER_COLOR;
            HPLPPMessageClient.HPLPPCallback callback = new HPLPPMessageClient.HPLPPCallback() {
                @Override
                public void onResult(Object result, Throwable error) {
                    ReadSystemConfigResponseMessage msg = (ReadSystemConfigResponseMessage) result;
                    Log.d(TAG, "SYSCON - Sleep " + msg.getSleepTimer().toString());
                    Log.d(TAG, "SYSCON - Off "+msg.getOffTimer().toString());
                    Log.d(TAG, "SYSCON - Vol "+msg.getVolumeLevel().toString());
                    Log.d(TAG, "SYSCON - Haptic "+msg.getHapticLevel().toString());
                    Log.d(TAG, "SYSCON - Hosts "+msg.getHostsThreshold().toString());
                    Log.d(TAG, "SYSCON - Pause "+msg.getPausePrinting().toString());
                    Log.d(TAG, "SYSCON - User Color "+msg.getUserColor().toString());


                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            };

            this.m_hplppMessageClient.readSystemConfiguration(systemConfigAttributes,callback);

        }
    }

    /**
     * Does nothing while disconnected. The TouchEvent handler also requires m_ImageSelected before
     * calling, since the cast below needs a bitmap drawable.
     */
    private void sendPrintJob() {
        if (m_Connected) {
            Bitmap bitmap= ((BitmapDrawable)m_ImageView1.getDrawable()).getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Quality 100 keeps the most detail JPEG allows; the whole encoded image is held in
            // memory as one byte array for HPLPPPrintParameters.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] imageInByte = stream.toByteArray();
            HPLPPPrintParameters parameters = new HPLPPPrintParameters(imageInByte);
            this.m_hplppMessageClient.print(parameters);
        }
    }

    /**
     * First step of the Printer Details chain: asks for eight status fields and on success
     * continues with getFirmwareVersion.
     */
    private void readBatteryStatus() {
        if (m_Connected) {
            StatusFields[] statusFields = new StatusFields[8];
            statusFields[0] = StatusFields.BATTERY_STATUS;
            statusFields[1] = StatusFields.BATTERY_LEVEL;
            statusFields[2] = StatusFields.SYSTEM_FLAGS;
            statusFields[3] = StatusFields.CURRENT_JOB;
            statusFields[4] = StatusFields.PRINT_STATUS  ;
            statusFields[5] = StatusFields.PRINT_PROGRESS ;
            statusFields[6] = StatusFields.SUPPLY_LEVEL;
            statusFields[7] = StatusFields.SUPPLY_TYPE;
            HPLPPMessageClient.HPLPPCallback callback = new HPLPPMessageClient.HPLPPCallback() {
                @Override
                public void onResult(Object result, Throwable error) {
                    // An error ends the chain here with a toast, so the firmware read and the
                    // dialog are skipped.
                    if (error != null) {
                        showPrinterDetailsError();
                        return;
                    }
                    ReadStatusResponseMessage msg = (ReadStatusResponseMessage) result;
                    // Only battery level and battery status of the eight requested fields go into
                    // the text, each followed by a newline.
                    m_PrinterInformation = "Battery Level:  " + msg.getBatteryLevel().intValue() + "%";
                    m_PrinterInformation += "\n";
                    m_PrinterInformation += "Battery Status:  " + msg.getBatteryStatus().toString();
                    m_PrinterInformation += "\n";
                    // Called from inside the callback so the firmware line is appended after the
                    // battery lines.
                    getFirmwareVersion();
                }
            };

            this.m_hplppMessageClient.readAvailableStatus(statusFields,callback);

        }
    }

    /**
     * Second step of the Printer Details chain: reads three system attributes and appends only the
     * software version before showing the text.
     */
    private void getFirmwareVersion() {


        HPLPPMessageClient.HPLPPCallback callback = new HPLPPMessageClient.HPLPPCallback() {
            @Override
            public void onResult(Object result, Throwable error) {
                // An error here shows a toast and drops the battery text already collected.
                if (error != null) {
                    showPrinterDetailsError();
                    return;
                }
                ReadSystemAttributeResponseMessage msg = (ReadSystemAttributeResponseMessage) result;

                // The append and dialog run on the UI thread because building an AlertDialog needs
                // it; the dialog stays for 5 seconds.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        m_PrinterInformation += "Firmware Version:  " + msg.getSoftwareVersion();
                        ShowAlertMsgWithTimer(m_PrinterInformation, 5);
                    }
                });

            }
            };
            SystemAttributeFields[] systemAttributeFields = new SystemAttributeFields[3];
            systemAttributeFields[0] = SystemAttributeFields.DEVICE_SUPER_MODEL;
            systemAttributeFields[1] = SystemAttributeFields.SOFTWARE_VERSION;
            systemAttributeFields[2] = SystemAttributeFields.HARDWARE_VERSION;
            this.m_hplppMessageClient.readSystemAttributes(systemAttributeFields,callback);




    }


    /**
     * Shared failure toast for both steps of the Printer Details chain.
     */
    private void showPrinterDetailsError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(DeviceControlActivity.this, "Printer details read failed", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void applyUpdate() {
        HPLPPMessageClient.HPLPPCallback callback = new HPLPPMessageClient.HPLPPCallback() {
            @Override
            public void onResult(Object result, Throwable throwable) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (throwable == null) {
                            Toast.makeText(DeviceControlActivity.this, "Firmware successfully updated", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(DeviceControlActivity.this, "Firmware  update failed", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        };
    }


    /**
     * Returns the byte size stored for the Uri in the content provider, or 0 if the query returns
     * no cursor or no row. The cursor is closed on both paths.
     */
    private long getImageSizeFromUri(Uri imageUri) {
        Cursor cursor = getContentResolver().query(imageUri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.SIZE));
            cursor.close();
            return size;
        }
        if (cursor != null)
            cursor.close();
        // A size of 0 lets onActivityResult take the direct decode path.
        return 0;
    }

    /**
     * Finds the largest power-of-two downsampling factor that keeps both decoded sides at or above
     * the requested size. Example: a 6000x4000 image with a 1920x1080 request halves to 3000x2000;
     * 3000/1 and 2000/1 both pass, so the factor becomes 2, then 2000/2 is 1000, below 1080, so 2
     * is returned.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            // Working from half the size means the loop stops before either side would fall below
            // the request; an image already within both limits keeps a factor of 1.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }


    /**
     * Loads the picked image, downsampled if it is large, into the image view and bitmapSingleTon.
     * Any failure falls back to the default image with m_ImageSelected false.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any non-OK result returns here, before the request code is checked.
        if (resultCode != RESULT_OK) {
            Log.d(TAG, "File not found");
            return;
        }

        if (requestCode == PICK_IMAGE) {
            try {
                int maxWidth = getScreenWidth();
                int maxHeight = getScreenHeight();
                // The limit is one screen of 3-byte pixels: 1920x1080 gives 6,220,800 bytes, about
                // 5.93 MB, compared against the file's stored size.
                double maxSizeInMB = convertBytesToMB(maxWidth * maxHeight * 3);
                Uri imageUri = data.getData();

                long imageSize = getImageSizeFromUri(imageUri);
                double imageSizeInMB = convertBytesToMB(imageSize);

                Bitmap bitmap;
                // Only files larger than the limit are decoded with downsampling; smaller ones,
                // and those whose size reads as 0, go through getBitmap at full size.
                if (imageSizeInMB > maxSizeInMB) {
                    InputStream is = getContentResolver().openInputStream(imageUri);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass reads only the dimensions and uses up the stream, so a second
                    // stream is opened for the real decode.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(is, null, options);
                    is.close();

                    options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight);
                    options.inJustDecodeBounds = false;
                    is = getContentResolver().openInputStream(imageUri);
                    bitmap = BitmapFactory.decodeStream(is, null, options);
                    is.close();
                } else {
                    bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
                }

                if (bitmap != null) {
                    m_ImageView1.setImageBitmap(bitmap);
                    m_ImageSelected = true;
                    // Saved so a later instance of this activity can restore it in onCreate.
                    bitmapSingleTon.getInstance().setBitmap(bitmap);
                } else {
                    Log.e(TAG, "Failed to load image from file: " );
                    m_ImageSelected = false;
                    m_ImageView1.setImageResource(R.drawable.default_image);
                    Toast.makeText(this, "Failed to load image from file.", Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
                // Any exception, such as an unreadable Uri or stream, resets the selection the
                // same way as a null bitmap.
                Log.e(TAG, "Exception loading user image: " + e.getMessage());
                m_ImageSelected = false;
                m_ImageView1.setImageResource(R.drawable.default_image);
                Toast.makeText(this, "Exception loading image: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            Log.d(TAG, "Invalid Request");
        }
    }

    /**
     * Shows a non-cancelable message dialog and hides it when the timer ends, so the user cannot
     * dismiss it early.
     */
    public void ShowAlertMsgWithTimer(String msg, int seconds)
    {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(DeviceControlActivity.this);
        alertbox.setMessage(msg);
        final AlertDialog  dialog= alertbox.create();
        dialog.setCancelable(false);
        dialog.show();
        // The tick interval equals the total time, so only onFinish matters; with 5 seconds the
        // dialog is hidden after 5000 ms.
        new CountDownTimer(seconds*1000,seconds*1000)
        {
            public void onTick(long millisUntilFinished) {}

            public void onFinish() { dialog.hide();}

        }.start();
    }//ShowAlertMsgWithTimer


    /**
     * Divides by 1,048,576, so 6,220,800 bytes gives about 5.93.
     */
    private double convertBytesToMB(long bytes) {
        return bytes / (1024.0 * 1024.0);
    }

}//DeviceControlActivity

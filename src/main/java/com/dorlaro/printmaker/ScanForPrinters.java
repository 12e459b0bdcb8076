/*
 * Activity that scans for BLE devices and lists only those whose advertisement record reports a
 * super model id equal to hpSuperModel. Picking one stops the scan and opens DeviceControlActivity
 * with the device's name and address; Cancel opens it with no device. The scanner is built, and
 * the Scan button enabled, only after both Bluetooth permissions are granted or when the SDK is 30
 * or lower. The Scan button toggles scanning, tracked by m_IsScanning; pausing or stopping the
 * activity also ends the scan. A map keyed by address removes duplicates, while the list backs the
 * adapter.
 */
package com.dorlaro.printmaker;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.hp.lpp.scan.BLEScanner;
import com.hp.lpp.scan.BLEScannerResult;
import com.hp.lpp.scan.HPLPPAdRecord;

import java.util.ArrayList;
import java.util.HashMap;

public class ScanForPrinters extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = ScanForPrinters.class.getSimpleName();
    /**
     * Compared against each advertisement record's super model id in the scan callback.
     */
    private static final int hpSuperModel = 19944;


    /**
     * Request code that onRequestPermissionsResult matches to recognise this request.
     */
    private static final int SCAN_FOR_PRINTER_ACTIVITY_PERMISSION_CALLBACK = 105;
    private BLEScanner mBTLeScanner = null;
    private ListView listView;
    private ListAdapterBleDevices adapter;
    private Button btn_Scan;
    private Button btn_Cancel;
    /**
     * Keyed by address, so a device reported many times is listed only once.
     */
    private HashMap<String, BluetoothDevice> mBTDevicesHashMap;
    /**
     * The adapter's backing list; onItemClick indexes into it by row position.
     */
    private ArrayList<BluetoothDevice> mBTDevicesArrayList;
    boolean m_IsScanning = false;
    boolean m_HasBTConnectPermission = false;
    boolean m_HasBTScanPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scan_for_printers);

        m_HasBTConnectPermission = HasPermission(Manifest.permission.BLUETOOTH_CONNECT);
        m_HasBTScanPermission = HasPermission(Manifest.permission.BLUETOOTH_SCAN);
        if((m_HasBTConnectPermission == false)||(m_HasBTScanPermission ==false)) {
            String[] PERMISSION_MANY_BLE = new String[] {
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
            // The answer arrives later in onRequestPermissionsResult, so the check at the end of
            // onCreate may still see both flags false.
            ActivityCompat.requestPermissions(this,
                    PERMISSION_MANY_BLE,
                    SCAN_FOR_PRINTER_ACTIVITY_PERMISSION_CALLBACK);
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        mBTDevicesHashMap = new HashMap<>();
        mBTDevicesArrayList = new ArrayList<>();
        adapter = new ListAdapterBleDevices(this, R.layout.ble_device_list_item, mBTDevicesArrayList);

        // The list is built in code and put inside the layout's ScrollView.
        listView = new ListView(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        btn_Scan =  findViewById(R.id.btn_scan);
        // Stays disabled until CheckForAllBluetoothPermissions creates mBTLeScanner, which
        // startScan uses.
        btn_Scan.setEnabled(false);
        btn_Cancel =  findViewById(R.id.btn_cancel);

        ScrollView scrollView = findViewById(R.id.scrollView);
        scrollView.addView(listView);

        findViewById(R.id.btn_scan).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);

        // Must come after btn_Scan is assigned, because it may enable the button.
        CheckForAllBluetoothPermissions();
    }

    public boolean HasPermission(String permissionToCheck) {
        return ContextCompat.checkSelfPermission(this, permissionToCheck) ==
                PackageManager.PERMISSION_GRANTED;
    }

    void CheckForAllBluetoothPermissions() {
        // Each call that passes builds a new callback and scanner; on SDK 30 or lower the
        // permission flags are ignored.
        if (((m_HasBTConnectPermission == true) && (m_HasBTScanPermission == true)) || (Build.VERSION.SDK_INT <= 30)) {
            BLEScanner.BLEScanCallback mBleScanCallback = new BLEScanner.BLEScanCallback() {
                @Override
                public void onBLEDevice(BLEScannerResult scanResult) {
                    BluetoothDevice mBTDevice = scanResult.getDevice();
                    HPLPPAdRecord lppAdRecord = HPLPPAdRecord.parseAdvertisementData(scanResult);
                    // A missing record counts as id 0, which does not equal hpSuperModel, so such
                    // devices are not listed.
                    Short hpSuperModelId = lppAdRecord != null ? lppAdRecord.getSuperModel() : Short.valueOf((short) 0);
                    if (hpSuperModelId.intValue() == ScanForPrinters.hpSuperModel) {
                        addDevice(mBTDevice);
                    }
                }
            };//mBleScanCallback =
            btn_Scan.setEnabled(true);
            mBTLeScanner = new BLEScanner(mBleScanCallback);
        }
    }//method CheckForAllBluetoothPermissions

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (requestCode == SCAN_FOR_PRINTER_ACTIVITY_PERMISSION_CALLBACK) {
                // Index 0 is BLUETOOTH_CONNECT and index 1 is BLUETOOTH_SCAN, in the order they
                // were requested; the location result is not read.
                m_HasBTConnectPermission = (grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                m_HasBTScanPermission = (grantResults.length > 0)
                        && (grantResults[1] == PackageManager.PERMISSION_GRANTED);

                CheckForAllBluetoothPermissions();
            }

        } catch (Exception ex) {
            Log.e(TAG, "onRequestPermissionsResult: " + ex.getMessage());
        }
    }//method onRequestPermissionsResult

    @Override
    protected void onPause() {
        super.onPause();
        stopScan();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopScan();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        stopScan();
        // The position matches the list index because the adapter shows mBTDevicesArrayList
        // directly.
        BluetoothDevice device = mBTDevicesArrayList.get(position);
        if (device == null) return;
        Intent intent = new Intent(this, DeviceControlActivity.class);
        // The keys are resource id numbers turned into text, so the receiving activity must build
        // the same keys.
        intent.putExtra(String.valueOf(R.string.EXTRAS_DEVICE_NAME), device.getName());
        intent.putExtra(String.valueOf(R.string.EXTRAS_DEVICE_ADDRESS), device.getAddress());
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_scan) {
            if (m_IsScanning) {
                stopScan();
            } else {
                startScan();
            }
        } else if (view.getId() == R.id.btn_cancel) {
            if (m_IsScanning) {
                stopScan();
            }
            Intent intent = new Intent(this, DeviceControlActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * A second report for a known address is ignored, but the adapter is still refreshed.
     */
    public void addDevice(BluetoothDevice device) {
        String address = device.getAddress();
        if (!mBTDevicesHashMap.containsKey(address)) {
            mBTDevicesHashMap.put(address, device);
            mBTDevicesArrayList.add(device);
        }
        adapter.notifyDataSetChanged();
    }

    public void startScan() {

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_LONG).show();
            return;
        }
        // Each new scan starts with an empty list.
        mBTDevicesArrayList.clear();
        mBTDevicesHashMap.clear();
        adapter.notifyDataSetChanged();

        m_IsScanning = true;
        btn_Scan.setText("Scanning...");
        mBTLeScanner.scanBLEDevice(true);
    }

    /**
     * The m_IsScanning guard makes a second call, such as onStop right after onPause, do nothing.
     */
    public void stopScan() {
        if (m_IsScanning) {
            m_IsScanning = false;
            btn_Scan.setText("Scan for Printers");
            mBTLeScanner.scanBLEDevice(false);
        }
    }
}

/*
 * Turns a list of Bluetooth devices into list rows. getView reuses the recycled row it is given,
 * or inflates the layout passed to the constructor when there is none, then fills the name and
 * address views from the device at that position.
 */
package com.dorlaro.printmaker;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

// Lists the printers found by ScanForPrinters: one row per device with its name and address.
public class ListAdapterBleDevices extends ArrayAdapter<BluetoothDevice> {
    private final Activity activity;
    private final int layoutResourceID;

    public ListAdapterBleDevices(Activity activity, int resource, ArrayList<BluetoothDevice> devices) {
        super(activity.getApplicationContext(), resource, devices);
        this.activity = activity;
        this.layoutResourceID = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // Passing the parent with attachToRoot false gives the row the parent's layout params
            // but leaves attaching it to the list.
            convertView = inflater.inflate(layoutResourceID, parent, false);
        }

        BluetoothDevice device = getItem(position);
        // A device can report a null or empty name; such rows show "Unknown device" instead.
        String name = device.getName();
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(
                (name != null && name.length() > 0) ? name : "Unknown device");
        ((TextView) convertView.findViewById(R.id.tv_macaddr)).setText(device.getAddress());
        return convertView;
    }
}

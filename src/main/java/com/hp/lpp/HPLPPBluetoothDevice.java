package com.hp.lpp;

import android.bluetooth.BluetoothDevice;

/**
 * A device with the links it can be reached on, from its Bluetooth type: a classic device only
 * over Bluetooth classic, a dual-mode device over both, and any other (LE, or a type not known yet,
 * as for a device just found by a BLE scan) over BLE only. The classic address of a BLE-only device
 * is learned from the device later.
 */
public class HPLPPBluetoothDevice {

  /**
   * One link to the device.
   */
  public static class Link {
    private final BluetoothDevice device;

    Link(BluetoothDevice device) {
      this.device = device;
    }

    public BluetoothDevice getDevice() {
      return device;
    }
  }

  private final Link lowEnergy;
  private final Link classic;

  public HPLPPBluetoothDevice(BluetoothDevice device) {
    int type;
    try {
      type = device.getType();
    } catch (SecurityException e) {
      type = BluetoothDevice.DEVICE_TYPE_UNKNOWN;
    }
    Link link = new Link(device);
    this.classic = type == BluetoothDevice.DEVICE_TYPE_CLASSIC || type == BluetoothDevice.DEVICE_TYPE_DUAL ? link : null;
    this.lowEnergy = type == BluetoothDevice.DEVICE_TYPE_CLASSIC ? null : link;
  }

  /**
   * @return the BLE link, or null if the device has none
   */
  public Link getLowEnergy() {
    return lowEnergy;
  }

  /**
   * @return the Bluetooth classic link, or null if the device has none
   */
  public Link getClassic() {
    return classic;
  }

  /**
   * @return the Bluetooth classic address, or null if the device has no classic link
   */
  public String getClassicAddress() {
    return classic != null ? classic.getDevice().getAddress() : null;
  }
}

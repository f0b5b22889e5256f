package com.norvabex.android.iuflow.activity;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Receives the device's notifications and read answers from BluetoothLeService.
 */
public interface NotificationCallback {
    void onMyCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch);

    void onMyCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch);
}

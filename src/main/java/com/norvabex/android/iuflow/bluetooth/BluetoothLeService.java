/*
 * A bound service holding a single BluetoothGatt link to the device. initialize must run first. It
 * stores the instance in mThis for getInstance and getBtGatt and fetches the adapter that connect
 * needs. GATT callbacks become package-scoped broadcasts carrying status and, for characteristics,
 * UUID and value. Changes and reads also go straight to the NotificationCallback from setCallback,
 * before the broadcast. Unbinding or destroying the service closes the link.
 */
package com.norvabex.android.iuflow.bluetooth;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.norvabex.android.iuflow.activity.NotificationCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the GATT connection to the device: tells MainActivity of the link's state by broadcasts and
 * hands the device's notifications and read answers to its NotificationCallback.
 */
@SuppressLint("MissingPermission")
public class BluetoothLeService extends Service {
    /**
     * Receivers have to match these action and extra strings exactly.
     */
    public static final String ACTION_GATT_CONNECTED = "ti.android.ble.common.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "ti.android.ble.common.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "ti.android.ble.common.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_NOTIFY = "ti.android.ble.common.ACTION_DATA_NOTIFY";
    public static final String ACTION_DATA_WRITE = "ti.android.ble.common.ACTION_DATA_WRITE";
    public static final String ACTION_DATA_READ = "ti.android.ble.common.ACTION_DATA_READ";
    public static final String EXTRA_STATUS = "ti.android.ble.common.EXTRA_STATUS";
    public static final String EXTRA_UUID = "ti.android.ble.common.EXTRA_UUID";
    public static final String EXTRA_DATA = "ti.android.ble.common.EXTRA_DATA";

    /**
     * Set by initialize and cleared in onDestroy, so getInstance returns null before initialize
     * and after destruction.
     */
    private static BluetoothLeService mThis = null;
    /**
     * In-process clients get the service object itself through this binder.
     */
    private final IBinder binder = new LocalBinder();
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBtAdapter;
    /**
     * Only one link is held; connecting to another address replaces this reference.
     */
    private BluetoothGatt mBluetoothGatt = null;
    private String mBluetoothDeviceAddress;
    private NotificationCallback mCallback;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Other states, such as connecting, broadcast nothing.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED, null, status, null);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate(ACTION_GATT_DISCONNECTED, null, status, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, null, status, null);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
            // The callback sees the characteristic before any broadcast receiver does.
            if (mCallback != null) {
                mCallback.onMyCharacteristicChanged(gatt, ch);
            }
            // The notify callback carries no status, so GATT_SUCCESS is always reported.
            broadcastUpdate(ACTION_DATA_NOTIFY, ch, BluetoothGatt.GATT_SUCCESS, ch.getValue());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            if (mCallback != null) {
                mCallback.onMyCharacteristicRead(gatt, ch);
            }
            broadcastUpdate(ACTION_DATA_READ, ch, status, ch.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            broadcastUpdate(ACTION_DATA_WRITE, ch, status, null);
        }
    };

    private void broadcastUpdate(String action, BluetoothGattCharacteristic ch, int status, byte[] data) {
        final Intent intent = new Intent(action);
        // setPackage keeps the broadcast within this app.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_STATUS, status);
        // UUID and data are added only for characteristic events; connection broadcasts carry
        // status alone.
        if (ch != null) {
            intent.putExtra(EXTRA_UUID, ch.getUuid().toString());
            intent.putExtra(EXTRA_DATA, data);
        }
        sendBroadcast(intent);
    }

    public static BluetoothLeService getInstance() {
        return mThis;
    }

    public static BluetoothGatt getBtGatt() {
        return mThis == null ? null : mThis.mBluetoothGatt;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Android calls onUnbind once all clients have unbound, so the link closes then.
        close();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        close();
        mThis = null;
    }

    public boolean initialize() {
        // Set even when the method goes on to return false.
        mThis = this;
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                return false;
            }
        }
        mBtAdapter = mBluetoothManager.getAdapter();
        // False when the device has no Bluetooth adapter.
        return mBtAdapter != null;
    }

    public int numConnectedDevices() {
        // Throws if initialize has not set mBluetoothManager.
        return mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT).size();
    }

    public void setCallback(NotificationCallback callback) {
        mCallback = callback;
    }

    public boolean connect(String address) {
        if (mBtAdapter == null || address == null) {
            return false;
        }
        // For the same address, the existing GATT object reconnects instead of a new one being
        // made.
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            return mBluetoothGatt.connect();
        }
        final BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
        // autoConnect false asks for a direct attempt. The return value only says the request
        // started, and the outcome arrives in onConnectionStateChange.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallbacks);
        mBluetoothDeviceAddress = address;
        return mBluetoothGatt != null;
    }

    public void disconnect(String address) {
        // Other addresses are ignored, and a null address throws. The GATT object stays, so
        // connect can reuse it.
        if (mBluetoothGatt != null && address.equals(mBluetoothDeviceAddress)) {
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            // Clearing the object and the address makes the next connect create a fresh GATT.
            mBluetoothGatt = null;
        }
        mBluetoothDeviceAddress = null;
    }

    public int getNumServices() {
        // Services are listed only after discovery; with no link the count is 0.
        return mBluetoothGatt == null ? 0 : mBluetoothGatt.getServices().size();
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        return mBluetoothGatt == null ? new ArrayList<>() : mBluetoothGatt.getServices();
    }

    public boolean setCharacteristicNotification(BluetoothGattCharacteristic ch, boolean enable) {
        // This only turns on local delivery of changes; it does not write the characteristic's
        // configuration descriptor on the device.
        return mBluetoothGatt != null && mBluetoothGatt.setCharacteristicNotification(ch, enable);
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic ch) {
        // False with no link or when the stack refuses the request, for example while another
        // operation is pending. The result arrives in onCharacteristicWrite.
        return mBluetoothGatt != null && mBluetoothGatt.writeCharacteristic(ch);
    }

    public boolean readCharacteristic(BluetoothGattCharacteristic ch) {
        // The value arrives later in onCharacteristicRead, which passes it to the callback and the
        // broadcast.
        return mBluetoothGatt != null && mBluetoothGatt.readCharacteristic(ch);
    }
}

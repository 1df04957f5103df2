/*
 * Finds one BLE device by its advertised name with the legacy LE scan API, giving up after ten
 * seconds. scanForBleDevice posts a timeout on a fresh Handler and then starts the scan. On the
 * first matching device, the inner callback stops the scan, reports the device to the listener and
 * removes the pending timeout. If the timeout runs first, it stops the scan and reports failure
 * instead.
 */
package io.glide.fieldagent.module.ble.invers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

public class BleScanner {

    /**
     * In milliseconds: 10 * 1000 = 10,000, which is ten seconds before an unmatched scan is given
     * up.
     */
    private static final int BLE_SCAN_TIMEOUT = 10 * 1000;

    private Handler bleScanHandler;
    private BluetoothAdapter bluetoothAdapter;
    private BleScanListener bleScanListener;
    private BleScanCallback bleScanCallback;

    private Runnable stopBleScanRunnable = new Runnable() {
        @Override
        public void run() {
            bluetoothAdapter.stopLeScan(bleScanCallback);
            bleScanListener.onScanFailed();
        }
    };

    public BleScanner(Context context, BleScanListener bleScanListener) {
        BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothAdapter = btManager.getAdapter();
        this.bleScanListener = bleScanListener;
    }

    public void scanForBleDevice(String expectedDeviceName) {
        // The no-argument Handler binds to the calling thread's Looper, so this must be called on
        // a thread that has one, such as the main thread.
        this.bleScanHandler = new Handler();
        this.bleScanCallback = new BleScanCallback(expectedDeviceName);

        bleScanHandler.postDelayed(stopBleScanRunnable, BLE_SCAN_TIMEOUT);
        bluetoothAdapter.startLeScan(bleScanCallback);
    }

    private class BleScanCallback implements BluetoothAdapter.LeScanCallback {

        private String expectedDeviceName;

        private BleScanCallback(String expectedDeviceName) {
            this.expectedDeviceName = expectedDeviceName;
        }

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Names are compared exactly and case-sensitively, and devices that advertise no name
            // are skipped.
            if (device.getName() != null && device.getName().equals(expectedDeviceName)) {
                bluetoothAdapter.stopLeScan(bleScanCallback);
                bleScanListener.onDeviceDetected(device);
                bleScanHandler.removeCallbacks(stopBleScanRunnable);
            }
        }
    }

    public interface BleScanListener {
        void onDeviceDetected(BluetoothDevice device);

        void onScanFailed();
    }

}

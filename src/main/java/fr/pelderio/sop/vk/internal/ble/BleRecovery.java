/*
 * Restarts the Bluetooth adapter by turning it off and back on. recover() creates one instance
 * under the class lock and starts it; while sRecovery is set, further calls only log.
 * startRecovery registers a state-change receiver on the main thread and disables the adapter. On
 * STATE_OFF the receiver hands over to finalizeRecovery, which half a second later re-enables the
 * adapter, unregisters the receiver and clears sRecovery so a later request can run.
 */
package fr.pelderio.sop.vk.internal.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

public class BleRecovery {

    private static final String TAG = "BleRecovery";

    /**
     * Non-null from the moment a recovery is created until its finalize runnable has run; read and
     * written only under the BleRecovery class lock.
     */
    private static BleRecovery sRecovery;

    private final Context mContext;
    private final Handler mHandler;
    private final BroadcastReceiver mBluetoothReceiver;

    public static void recover(Context context) {
        Log.i(TAG, "Request Bluetooth recovery");
        BleRecovery recovery = null;
        synchronized (BleRecovery.class) {
            if (sRecovery == null) {
                // The application context is kept because the instance outlives the caller, and
                // the receiver registered on it must later be unregistered from that same context.
                sRecovery = recovery = new BleRecovery(context.getApplicationContext());
            }
        }
        // Only the caller that created the instance starts it, and it does so outside the lock.
        if (recovery != null) {
            recovery.startRecovery();
        }
    }

    private BleRecovery(Context context) {
        mContext = context;
        // Both runnables are posted to the main looper, so registering, disabling, re-enabling and
        // unregistering all happen on one thread in posting order.
        mHandler = new Handler(mContext.getMainLooper());
        mBluetoothReceiver = getReceiver();
    }

    private void startRecovery() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Start Bluetooth recovery");
                // The receiver is registered before disable() so that the STATE_OFF broadcast
                // cannot be missed. An adapter already off, or a refused disable(), sends none, so
                // the recovery is finalized at once.
                mContext.registerReceiver(mBluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter.getState() == BluetoothAdapter.STATE_OFF || !adapter.disable()) {
                    finalizeRecovery();
                }
            }
        });
    }

    private BroadcastReceiver getReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                    // A broadcast without the state extra is treated as STATE_OFF and so also
                    // finalizes.
                    int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                    if (newState == BluetoothAdapter.STATE_OFF) {
                        finalizeRecovery();
                    }
                }
            }
        };
    }

    private void finalizeRecovery() {
        // Re-enabling waits 500 ms after the adapter has reported off.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "finalize bluetooth recovery");
                BluetoothAdapter.getDefaultAdapter().enable();
                mContext.unregisterReceiver(mBluetoothReceiver);
                synchronized (BleRecovery.class) {
                    sRecovery = null;
                }
            }
        }, 500);
    }
}

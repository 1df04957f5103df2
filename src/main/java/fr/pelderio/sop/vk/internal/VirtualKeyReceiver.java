package fr.pelderio.sop.vk.internal;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.ArrayList;

/**
 * Receiver for system alarms (repository update, scan for a car), BLE scan results and boot
 * completion, forwarding them to the Virtual Key service.
 *
 * @hide
 *
 */
public class VirtualKeyReceiver extends BroadcastReceiver {

    /**
     * Creates an intent targeting this receiver
     * @param context app context
     * @param action action of the intent
     * @return the intent made for the given action
     */
    public static Intent getIntent(Context context, String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.setClass(context, VirtualKeyReceiver.class);

        return intent;
    }

    private static void startService(Context context, Intent serviceIntent) {
        // From Android O, a receiver started in the background must use startForegroundService.
        // The service then has to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Each branch maps a broadcast action to a service intent. Unknown actions are ignored.
        if ("fr.pelderio.sop.vk.ACTION_REPO_ALARM".equals(intent.getAction())) {
            // Alarme de mise à jour du dépôt.
            startService(context, VirtualKeyService.getRepoAlarmIntent(context));
        } else if ("fr.pelderio.sop.vk.ACTION_SCAN_ALARM".equals(intent.getAction())) {
            // Alarme pour commencer le scan BLE.
            startService(context, VirtualKeyService.getScanAlarmIntent(context));
        } else if ("fr.pelderio.sop.vk.ACTION_SCAN_RESULT".equals(intent.getAction())) {
            // Résultat du scan BLE.
            ArrayList<ScanResult> scanResults = intent.getParcelableArrayListExtra(
                    BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
            // The scan result list can be null if the extra is absent, and it is passed on as is.
            startService(context, VirtualKeyService.getScanResultIntent(context, scanResults));
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // After boot, the service is started with its plain intent.
            startService(context, VirtualKeyService.getIntent(context));
        }
    }
}

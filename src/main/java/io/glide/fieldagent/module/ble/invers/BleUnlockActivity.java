/*
 * Unlock screen that scans for the vehicle as soon as it is created, choosing the first command by
 * vehicle type. For a connected scooter, it sends a central-lock close and then an immobilizer
 * lock, each in a nested delayed step, before the parent's scooter unlock runs.
 */
package io.glide.fieldagent.module.ble.invers;

import android.os.Bundle;

import io.glide.fieldagent.R;

public class BleUnlockActivity extends BleCustomerJourneyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_ble_unlock);

        nextBleCommand = isScooter ? BLE_COMMAND.UNLOCK_SCOOTER : BLE_COMMAND.OPEN_DOORS;

        scanForBleDevice();
    }

    @Override
    protected void bleUnlockScooter() {
        if (bleConnectedToVehicle && isScooter) {
            nextBleCommand = null;
            runOnUIThreadDelayed(() -> {
                writeCommand(Command.CENTRAL_LOCK_CLOSE);
                runOnUIThreadDelayed(() -> {
                    writeCommand(Command.IMMOBILIZER_LOCK);
                    runOnUIThreadDelayed(() -> {
                        super.bleUnlockScooter();
                    }, 3);
                }, 1);
            }, 1);
        } else {
            super.bleUnlockScooter();
        }
    }
}

/*
 * Lock screen: it queues CHECK_VEHICLE_INFO and scans, shows live vehicle checks, and the lock
 * button closes the doors and then the immobilizer; lock-only mode relabels the button and hides
 * the checks after success.
 */
package io.glide.fieldagent.module.ble.invers;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import io.glide.fieldagent.R;

public class BleLockActivity extends BleCustomerJourneyActivity {

    private View layoutBleChecks;
    private Button btnLockAndFinish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate finishes on a missing task or token; stop before touching views.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_ble_lock);

        layoutBleChecks = findViewById(R.id.layout_ble_checks);
        btnLockAndFinish = findViewById(R.id.btn_lock_and_finish);

        if (isLockOnlyMode()) {
            btnLockAndFinish.setText(R.string.lock);
            bleChecksView.setTitle(getString(R.string.finish_ble_checks_title_lock));
        }

        nextBleCommand = BLE_COMMAND.CHECK_VEHICLE_INFO;
        scanForBleDevice();
    }

    @Override
    protected void onLockSuccess() {
        super.onLockSuccess();

        if (isLockOnlyMode()) {
            layoutBleChecks.setVisibility(View.GONE);
        }
    }

    @Override
    protected void showBLEChecksView() {
        layoutBleChecks.setVisibility(View.VISIBLE);
    }

    /**
     * The button is disabled for a delay of 2 so repeated taps do not start the lock twice.
     */
    public void lockAndFinishAction(View view) {
        bleCloseDoors();
        btnLockAndFinish.setEnabled(false);
        runOnUIThreadDelayed(() -> btnLockAndFinish.setEnabled(true), 2);
    }

    @Override
    protected void bleConnectionFailed() {
        super.bleConnectionFailed();
        // Hides the checks on any failure; showBLEChecksView reveals them again at the next
        // CHECK_VEHICLE_INFO step.
        layoutBleChecks.setVisibility(View.GONE);
    }

}

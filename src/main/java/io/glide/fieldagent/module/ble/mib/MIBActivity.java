/*
 * Runs one lock, unlock or finish action on a vehicle over Bluetooth through the MIB SDK, for the
 * task whose id comes in the launching intent. onStart checks the token and the location
 * permission, then initMovInBlue asks MIBGlobalListener to start the SDK. Progress comes back as
 * app broadcasts, which mibCallbacksReceiver turns into onState* calls. A second receiver reacts
 * when Bluetooth or location is switched on or off. The flags didSendCommand, commandSuccess and
 * commandFailure are shared by every state method: they stop a command from going out twice and
 * keep connection updates from replacing an outcome already shown. An unlock is sent as soon as
 * the vehicle is ready; any other action first shows the checks layout and waits for the
 * lock-and-finish button.
 */
package io.glide.fieldagent.module.ble.mib;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.util.ArrayUtils;
import com.movinblue.sdk.MIBError;
import com.movinblue.sdk.MIBVehicle;

import io.glide.fieldagent.R;
import io.glide.fieldagent.models.LocalBluetoothToken;
import io.glide.fieldagent.models.LocalDatabase;
import io.glide.fieldagent.module.ble.invers.BleTools;
import io.glide.fieldagent.module.ble.invers.VehicleInfo;
import io.glide.fieldagent.module.ble.view.BLEChecksView;
import io.glide.fieldagent.module.ble.view.BLEConnectionView;
import io.glide.fieldagent.module.main.BaseAppCompatActivity;

import java.util.ArrayList;
import java.util.Objects;

public class MIBActivity extends BaseAppCompatActivity {
    private static final int PERMISSIONS_REQUEST_CODE = 193;
    /**
     * onActivityResult treats a RESULT_OK carrying this code as the action being completed.
     */
    private static final int DAMAGE_REPORTS_START_INTENT_REQUEST_CODE = 194;

    /**
     * Read from the launching intent in onCreate; both booleans default to false when their extras
     * are absent.
     */
    protected LocalBluetoothToken bluetoothToken;
    protected String vehicleName;
    protected Boolean isElectric;
    protected Boolean isScooter;

    /**
     * Compared exactly with "unlock", "lock" and "finish"; any other value, null included, matches
     * none of them, so the flow goes through the checks layout and completion shows SUCCESS
     * instead of closing.
     */
    private String pendingAction;
    private BLEConnectionView viewBLEConnection;
    private BLEChecksView viewBLEChecks;
    private View btnBack;
    private View layoutCheckAndLock;
    private Button btnLockAndFinish;

    /**
     * Both onStart and the permission result call initMovInBlue, and onStart runs on every return
     * to the foreground, so this limits SDK start-up to one request per activity instance.
     */
    private boolean didLaunchMibInit = false;
    /**
     * The checks layout is switched on at a ready vehicle; later ready broadcasts only refresh it.
     * Cleared when the connection view covers the checks before any command or outcome, so the
     * next ready vehicle brings them back.
     */
    private boolean didShowBleChecks = false;

    /**
     * Each is set once by its onState method and never cleared, so an outcome lasts for the rest
     * of the activity.
     */
    private boolean commandSuccess = false;
    private boolean commandFailure = false;

    private boolean didSendCommand = false;

    /**
     * Null until the first ready broadcast with a known lock state; updateBleChecksView,
     * unlockVehicle and lockVehicleAction read it, so they depend on onStateVehicleReady having
     * run first.
     */
    private MIBVehicle vehicle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mib);

        String taskId = getIntent().getStringExtra("taskId");
        vehicleName = getIntent().getStringExtra("vehicleName");
        isElectric = getIntent().getBooleanExtra("isElectric", false);
        isScooter = getIntent().getBooleanExtra("isScooter", false);

        // A missing or empty task id ends the activity.
        if (TextUtils.isEmpty(taskId)) {
            //close the activity
            finish();
        }
        bluetoothToken = LocalDatabase.Companion.getBluetoothTokenForTask(this, taskId);
        // A token that is absent or not of the MIB kind also ends the activity.
        if (bluetoothToken == null || !bluetoothToken.isMIB()) {
            finish();
        }
        pendingAction = getIntent().getStringExtra("pendingTaskAction");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setUpActionBar();

        btnBack = findViewById(R.id.btn_back);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(v -> finish());
        viewBLEConnection = findViewById(R.id.view_vehicle_connection);
        // The connection view learns whether this is an unlock before it is given any state.
        viewBLEConnection.setUnlock(isPendingActionUnlock());
        viewBLEConnection.setVehicleName(vehicleName);
        viewBLEConnection.setOnCloseClickListener(v -> finish());
        viewBLEChecks = findViewById(R.id.view_ble_checks);
        layoutCheckAndLock = findViewById(R.id.layout_ble_check_and_lock);

        btnLockAndFinish = findViewById(R.id.btn_lock_and_finish);
        // Only a lock changes the button text and checks title; the other actions keep the
        // layout's defaults.
        if (isPendingActionLock()) {
            btnLockAndFinish.setText(R.string.lock);

            viewBLEChecks.setTitle(getString(R.string.finish_ble_checks_title_lock));
        }

        // Every change in the checks view re-runs the check that decides whether the
        // lock-and-finish button is enabled.
        viewBLEChecks.setOnBLEChecksViewListener(checked -> updateBleChecksView());

        // Register first broadcast receiver to monitor bluetooth state and location provider changes
        IntentFilter filterSystem = new IntentFilter();
        filterSystem.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // This is the value of LocationManager.PROVIDERS_CHANGED_ACTION, sent when a location
        // provider is turned on or off.
        filterSystem.addAction("android.location.PROVIDERS_CHANGED");

        // Both receivers are registered in onCreate and unregistered in onDestroy, so they live
        // exactly as long as the activity.
        registerReceiver(bluetoothAndLocationStateChangedReceiver, filterSystem);

        //register second broadcast receiver to monitor connection state of Movinblue sdk
        IntentFilter filter = MIBConfig.makeMIBCallbacksIntentFilter();
        // RECEIVER_NOT_EXPORTED means only broadcasts from this app reach the SDK callback
        // receiver.
        ContextCompat.registerReceiver(this, mibCallbacksReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Without a token or a MIB user id nothing can connect, so this goes straight to the
        // failure screen with no error name.
        if (bluetoothToken == null || TextUtils.isEmpty(bluetoothToken.getMibUserId())) {
            onStateCommandFailure();
            return;
        }

        // True only when fine location is already granted; if it is missing, the system prompt is
        // shown and the answer arrives in onRequestPermissionsResult.
        if (requestForAllPermissions()) {
            // When Bluetooth or location is off, the missing-service screen is shown but start-up
            // still goes ahead; the state receiver restarts the scan once the service comes on.
            if (!BleTools.isBluetoothEnabled() || !BleTools.isLocationAuthorizedAndEnabled(this)) {
                onStateBlePermissions();
            }
            initMovInBlue();
        } else {
            onStateBlePermissions();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(bluetoothAndLocationStateChangedReceiver);
        unregisterReceiver(mibCallbacksReceiver);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // An empty result array, as from a cancelled prompt, counts as not granted.
            if (areAllPermissionGranted(grantResults)) {
                initMovInBlue();
            } else {
                // The dialog's OK button calls requestForAllPermissions again, which brings the
                // system prompt back.
                displayDialog(R.string.accept_authorizations, R.string.ok, this::requestForAllPermissions);
                onStateBlePermissions();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == DAMAGE_REPORTS_START_INTENT_REQUEST_CODE) {
            onStateCompleted();
        }
    }

    @Override
    public void finish() {
        // Back, close and the dialogs all end here, so the SDK is halted and the result is set on
        // every exit.
        MIBGlobalListener.getInstance().haltMIBSdk();
        prepareForFinish();
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the back button is hidden, from the moment a command is sent until
        // an outcome arrives.
        if (btnBack.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        }
    }

    private void prepareForFinish() {
        if (commandSuccess) {
            setResult(RESULT_OK);
        }
    }

    /**
     * Adds the permission to the list when its check result is neither granted nor expectedResult;
     * with a null list nothing is added.
     */
    private void checkPermission(String permission, int expectedResult,
                                 ArrayList<String> notGrantedPermissions) {
        int result = ContextCompat.checkSelfPermission(this, permission);
        if (result != PackageManager.PERMISSION_GRANTED &&
                result != expectedResult && notGrantedPermissions != null) {
            notGrantedPermissions.add(permission);
        }
    }

    private String[] checkAllPermissions() {
        ArrayList<String> permissionNeeded = new ArrayList<>();

        // Fine location is the only permission checked, so the returned array has zero or one
        // entry.
        checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, 4096, permissionNeeded);

        String[] missingPermissions = new String[permissionNeeded.size()];
        permissionNeeded.toArray(missingPermissions);

        return missingPermissions;
    }

    /**
     * requestPermissions answers asynchronously, so the second check still sees the old state: the
     * result is false whenever a prompt was shown.
     */
    private boolean requestForAllPermissions() {
        String[] missingPermissions = checkAllPermissions();
        if (missingPermissions.length != 0) {
            ActivityCompat.requestPermissions(this, missingPermissions, PERMISSIONS_REQUEST_CODE);
        }
        return checkAllPermissions().length == 0;
    }

    private boolean areAllPermissionGranted(int[] grantResults) {
        // An empty array gives false, and so does any single DENIED entry.
        return grantResults.length > 0 && !ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED);
    }

    private boolean isPendingActionUnlock() {
        return "unlock".equals(pendingAction);
    }

    private boolean isPendingActionLock() {
        return "lock".equals(pendingAction);
    }

    private boolean isPendingActionFinish() {
        return "finish".equals(pendingAction);
    }

    private void initMovInBlue() {
        // Without a secure lock screen a dialog is shown whose OK finishes the activity, and
        // didLaunchMibInit stays false.
        if (!MIBConfig.isDeviceSecure(this)) {
            this.displayDialog(R.string.missing_device_auth_method, R.string.ok, this::finish);
        } else if (!didLaunchMibInit) {
            // Set before the SDK call so that any later call in this activity skips start-up.
            didLaunchMibInit = true;
            onStateBleConnecting();
            MIBGlobalListener.getInstance().initializeMIB(this, bluetoothToken, true);
        }
    }

    private void showBLEConnectionView() {
        layoutCheckAndLock.setVisibility(View.GONE);
        viewBLEConnection.setVisibility(View.VISIBLE);
        if (!didSendCommand && !commandSuccess && !commandFailure) didShowBleChecks = false;
    }

    private void showBLEChecksView() {
        layoutCheckAndLock.setVisibility(View.VISIBLE);
        viewBLEConnection.setVisibility(View.GONE);
    }

    /**
     * Ignition OFF counts as OK and ON as NOT_OK; a detected fixed key counts as OK and a missing
     * one as NOT_OK; any other state stays UNKNOWN. The other five checks are always UNKNOWN here.
     */
    private void updateBleChecksView() {
        VehicleInfo.VehicleStateCheckValue dashBoardStatusCheck = VehicleInfo.VehicleStateCheckValue.UNKNOWN;
        if (vehicle.getMibIgnitionState() == MIBVehicle.IgnitionState.OFF) {
            dashBoardStatusCheck = VehicleInfo.VehicleStateCheckValue.OK;
        } else if (vehicle.getMibIgnitionState() == MIBVehicle.IgnitionState.ON) {
            dashBoardStatusCheck = VehicleInfo.VehicleStateCheckValue.NOT_OK;
        }
        VehicleInfo.VehicleStateCheckValue lockKeyStatus = VehicleInfo.VehicleStateCheckValue.UNKNOWN;
        if (vehicle.getMibFixedKeyState() == MIBVehicle.FixedKeyState.DETECTED) {
            lockKeyStatus = VehicleInfo.VehicleStateCheckValue.OK;
        } else if (vehicle.getMibFixedKeyState() == MIBVehicle.FixedKeyState.NOT_DETECTED) {
            lockKeyStatus = VehicleInfo.VehicleStateCheckValue.NOT_OK;
        }

        final VehicleInfo vehicleInfo = new VehicleInfo(
                dashBoardStatusCheck,
                lockKeyStatus,
                VehicleInfo.VehicleStateCheckValue.UNKNOWN,
                VehicleInfo.VehicleStateCheckValue.UNKNOWN,
                VehicleInfo.VehicleStateCheckValue.UNKNOWN,
                VehicleInfo.VehicleStateCheckValue.UNKNOWN,
                VehicleInfo.VehicleStateCheckValue.UNKNOWN
        );
        viewBLEChecks.updateVehicleInfo(vehicleInfo, isElectric, isScooter, false, false, false, false);

        // UNKNOWN does not block the button. For example, ignition unknown, key detected and the
        // car marked clean give true, so the button is enabled; ignition ON gives false whatever
        // the rest.
        boolean bleCheckIsOk = dashBoardStatusCheck != VehicleInfo.VehicleStateCheckValue.NOT_OK &&
                lockKeyStatus != VehicleInfo.VehicleStateCheckValue.NOT_OK &&
                viewBLEChecks.isCarClean();

        btnLockAndFinish.setEnabled(bleCheckIsOk);
    }

    /**
     * Hides the connection view's close button and the toolbar back button together, or shows them
     * together.
     */
    private void setBackActionEnabled(boolean enabled) {
        viewBLEConnection.hideButton(!enabled);
        btnBack.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    protected void displayDialog(final int textId, final int btnText, final Runnable action) {
        // Posted to the UI thread so callers on any thread can use it; OK runs the optional
        // action, then dismisses the dialog.
        runOnUiThread(() ->
                new AlertDialog.Builder(this)
                        .setMessage(textId)
                        .setPositiveButton(btnText, (dialog, which) -> {
                            if (action != null) {
                                action.run();
                            }
                            dialog.dismiss();
                        })
                        .show()
        );
    }

    public void unlockVehicle() {
        // The flags are checked and set before the SDK call, so repeated ready broadcasts cannot
        // send a second unlock or a command after an outcome.
        if (!didSendCommand && !commandSuccess && !commandFailure) {
            didSendCommand = true;
            vehicle.unlock();
            viewBLEConnection.setState(BLEConnectionView.State.SENDING_COMMAND);
            setBackActionEnabled(false);
        }
    }

    public void lockVehicleAction(View view) {
        // Same guard as unlockVehicle, so repeated button taps send at most one lock.
        if (!didSendCommand && !commandSuccess && !commandFailure) {
            didSendCommand = true;
            vehicle.lock();
            // This switches to the connection view; didSendCommand is already true, so
            // showBLEConnectionView leaves didShowBleChecks set. The state it sets is then
            // replaced by SENDING_COMMAND.
            onStateBleConnecting();
            viewBLEConnection.setState(BLEConnectionView.State.SENDING_COMMAND);
            setBackActionEnabled(false);
        }
    }

    private void onStateBlePermissions() {
        showBLEConnectionView();
        // Once an outcome is recorded, its screen is left untouched. With both services on, no
        // state is set and the view keeps its current one.
        if (!commandSuccess && !commandFailure) {
            boolean bleEnabled = BleTools.isBluetoothEnabled();
            boolean gpsEnabled = BleTools.isLocationAuthorizedAndEnabled(this);
            if (!bleEnabled && !gpsEnabled) {
                viewBLEConnection.setState(BLEConnectionView.State.MISSING_BLE_GPS);
            } else if (bleEnabled && !gpsEnabled) {
                viewBLEConnection.setState(BLEConnectionView.State.MISSING_GPS);
            } else if (!bleEnabled) {
                viewBLEConnection.setState(BLEConnectionView.State.MISSING_BLE);
            }
        }
    }

    private void onStateBleConnecting() {
        showBLEConnectionView();
        // A recorded outcome takes priority over connection progress, so later SDK progress or
        // service changes keep showing the result.
        if (commandSuccess) {
            viewBLEConnection.setState(BLEConnectionView.State.SUCCESS);
        } else if (commandFailure) {
            viewBLEConnection.setState(BLEConnectionView.State.FAILURE);
        } else {
            boolean bleEnabled = BleTools.isBluetoothEnabled();
            boolean gpsEnabled = BleTools.isLocationAuthorizedAndEnabled(this);
            if (bleEnabled && gpsEnabled) {
                viewBLEConnection.setState(BLEConnectionView.State.CONNECTING);
            } else if (bleEnabled) {
                viewBLEConnection.setState(BLEConnectionView.State.MISSING_GPS);
            } else if (gpsEnabled) {
                viewBLEConnection.setState(BLEConnectionView.State.MISSING_BLE);
            } else {
                viewBLEConnection.setState(BLEConnectionView.State.MISSING_BLE_GPS);
            }
        }
    }

    private void onStateVehicleReady() {
        MIBVehicle readyVehicle = MIBGlobalListener.getInstance().getCurrentTaskVehicle();
        // A null vehicle or an unknown lock state is ignored and keeps the vehicle the checks
        // show; a later ready broadcast tries again.
        if (readyVehicle == null || readyVehicle.getMibLockState() == MIBVehicle.LockState.UNKNOWN) {
            return;
        }
        vehicle = readyVehicle;

        // An unlock is sent without user input; every other action waits on the checks layout.
        if (isPendingActionUnlock()) {
            unlockVehicle();
        } else {
            // Only the first ready broadcast switches layouts; later ones just refresh the check
            // values.
            if (!didShowBleChecks) {
                didShowBleChecks = true;
                showBLEChecksView();
            }
            updateBleChecksView();
        }
    }

    private void onStateCommandSuccess() {
        // A repeated success broadcast is ignored.
        if (commandSuccess) return;
        commandSuccess = true;
        // Back becomes available again now that the command is over.
        setBackActionEnabled(true);
        onStateCompleted();
    }

    private void onStateCommandFailure() {
        onStateCommandFailure(null);
    }

    private void onStateCommandFailure(String errorName) {
        // A failure after any outcome is ignored, so the first one recorded stays on screen.
        if (commandFailure || commandSuccess) return;
        commandFailure = true;
        showBLEConnectionView();
        viewBLEConnection.setState(BLEConnectionView.State.FAILURE, errorName);
        setBackActionEnabled(true);

        // Only an ignition-on error also gets an explanatory dialog; any other name appears only
        // in the connection view.
        if (Objects.equals(MIBError.Name.IGNITION_ON.name(), errorName)) {
            displayDialog(R.string.vehicle_lock_error_engine_on, R.string.ok, null);
        }
    }

    private void onStateCompleted() {
        // A finish action closes the activity with RESULT_OK; lock and unlock stay open on the
        // success screen.
        if (isPendingActionFinish()) {
            setResult(RESULT_OK);
            finish();
        } else {
            showBLEConnectionView();
            viewBLEConnection.setState(BLEConnectionView.State.SUCCESS);
        }
    }

    private final BroadcastReceiver bluetoothAndLocationStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A location broadcast has no EXTRA_STATE, so it reads -1 and reaches the third
            // branch; Bluetooth's turning-on and turning-off steps fall through every branch and
            // are ignored.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                onStateBlePermissions();
            } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                onStateBleConnecting();
                // Restart the Mov'in Blue scan now that Bluetooth is on
                MIBGlobalListener.getInstance().startBleScanIfNeeded();
            } else if (intent.getAction() != null && intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
                if (!BleTools.isLocationAuthorizedAndEnabled(MIBActivity.this)) {
                    onStateBlePermissions();
                } else {
                    onStateBleConnecting();
                    // Restart the Mov'in Blue scan now that location is available
                    MIBGlobalListener.getInstance().startBleScanIfNeeded();
                }
            }
        }
    };

    private BroadcastReceiver mibCallbacksReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast without an action is ignored.
            if (action == null) {
                return;
            }

            // Actions that are in the filter but not listed here, such as the init and sync
            // success ones, reach this switch and do nothing.
            switch (action) {
                case MIBConfig.MIB_ACTION_COMMAND_FAILURE:
                case MIBConfig.MIB_ACTION_SYNC_FAILURE:
                case MIBConfig.MIB_ACTION_LIB_INIT_FAILURE:
                    // All three failure kinds share one path, and the "message" extra becomes the
                    // error name compared with MIBError names.
                    runOnUiThread(() -> onStateCommandFailure(intent.getStringExtra("message")));
                    break;
                case MIBConfig.MIB_ACTION_VEHICLE_READY:
                    runOnUiThread(MIBActivity.this::onStateVehicleReady);
                    break;
                case MIBConfig.MIB_ACTION_MISSING_BLE_GPS:
                    runOnUiThread(MIBActivity.this::onStateBlePermissions);
                    break;
                case MIBConfig.MIB_ACTION_COMMAND_SUCCESS:
                    runOnUiThread(MIBActivity.this::onStateCommandSuccess);
                    break;
                case MIBConfig.MIB_ACTION_CONNECTING:
                // Connection and init-progress events both show the connecting screen, or the
                // recorded outcome if there is one.
                case MIBConfig.MIB_ACTION_LIB_INIT_PROGRESS:
                    runOnUiThread(MIBActivity.this::onStateBleConnecting);
                    break;
            }
        }
    };
}

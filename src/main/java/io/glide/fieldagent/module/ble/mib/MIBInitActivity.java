/*
 * Prepares a MovInBlue key for one task. The task id from the launching intent selects a locally
 * stored Bluetooth token. Each start runs a chain of checks (token type, device security, network,
 * location permission) and then hands the token to MIBGlobalListener for initialization. Progress,
 * success and failure arrive as app broadcasts on a receiver registered in onCreate, and the
 * success path marks the token downloaded and saves it. Every final outcome goes through
 * onKeyDownloadFinished, which unregisters the receiver and turns the screen into a result
 * message.
 */
package io.glide.fieldagent.module.ble.mib;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.util.ArrayUtils;
import com.movinblue.sdk.MIBManager;

import io.glide.fieldagent.R;
import io.glide.fieldagent.models.LocalBluetoothToken;
import io.glide.fieldagent.models.LocalDatabase;
import io.glide.fieldagent.module.ble.invers.BleTools;
import io.glide.fieldagent.module.main.BaseAppCompatActivity;

import java.util.ArrayList;

public class MIBInitActivity extends BaseAppCompatActivity {

    /**
     * Ties the permission request made in requestForAllPermissions to its answer;
     * onRequestPermissionsResult ignores any other code.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 129;

    /**
     * Token for the task, loaded in onCreate; the success broadcast sets it downloaded and writes
     * it back to the local database.
     */
    protected LocalBluetoothToken bluetoothToken;

    /**
     * Set on the first initMovInBlue call and never cleared, so initializeMIB runs at most once
     * per activity instance, even though onStart and the permission result can both reach it.
     */
    private boolean didLaunchMibInit = false;

    private TextView tvPercentage;
    private TextView tvProgress;
    private View progressBar;
    private Button btnCancel;

    private BroadcastReceiver mibCallbacksReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregisters before saving so later broadcasts cannot run the success path a second
            // time on this screen.
            if ("io.glide.fieldagent.ACTION_MIB_LIB_INIT_SUCCESS".equals(intent.getAction())) {
                runOnUiThread(() -> {
                    unregisterMIbReceiver();
                    bluetoothToken.setDownloaded(true);
                    LocalDatabase.Companion.updateBluetoothToken(context, bluetoothToken);
                    onKeyDownloadFinished(R.string.download_key_success);
                });
            } else if ("io.glide.fieldagent.ACTION_MIB_LIB_INIT_FAILURE".equals(intent.getAction())) {
                // Nothing is saved on failure; onKeyDownloadFinished still unregisters the
                // receiver.
                runOnUiThread(() -> onKeyDownloadFinished(R.string.download_key_failed));
            } else if ("io.glide.fieldagent.ACTION_MIB_LIB_INIT_PROGRESS".equals(intent.getAction())) {
                // A missing extra reads as 0; a value of 42 shows as "42%".
                final int percentage = intent.getIntExtra("io.glide.fieldagent.EXTRA_MIB_INIT_PERCENTAGE", 0);
                runOnUiThread(() -> tvPercentage.setText(percentage + "%"));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mib_init);

        final String taskId = getIntent().getStringExtra("taskId");
        if (TextUtils.isEmpty(taskId)) {
            finish();
        }
        bluetoothToken = LocalDatabase.Companion.getBluetoothTokenForTask(this, taskId);
        if (bluetoothToken == null) {
            finish();
        }

        // Views
        tvPercentage = findViewById(R.id.tv_ta_percentage);
        tvProgress = findViewById(R.id.tv_progress);
        progressBar = findViewById(R.id.progress_bar);
        btnCancel = findViewById(R.id.btn_cancel);

        // Register to mib callbacks
        IntentFilter filter = MIBConfig.makeMIBCallbacksIntentFilter();
        // Registered here and removed on any final result or in onDestroy. Every removal goes
        // through unregisterMIbReceiver, so removing it more than once does not throw. Not
        // exported, so only broadcasts sent from inside this app reach it.
        ContextCompat.registerReceiver(this, mibCallbacksReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs again each time the activity returns to the foreground, for example after the
        // permission dialog closes; didLaunchMibInit keeps that from starting a second
        // initialization.
        downloadKey();
    }

    /** Runs on each start; VKInitActivity downloads a virtual key here instead. */
    protected void downloadKey() {
        // Checks run in order and the first failure picks the message: a non-MIB token reports the
        // generic failure even if the network is also down.
        if (!bluetoothToken.isMIB()) {
            onKeyDownloadFinished(R.string.download_key_failed);
        } else if (!MIBConfig.isDeviceSecure(this)) {
            onKeyDownloadFinished(R.string.missing_device_auth_method);
        } else if (!BleTools.verifyConnection(this)) {
            onKeyDownloadFinished(R.string.error_network_required);
        } else if (requestForAllPermissions()) {
            initMovInBlue();
        }
    }

    private void initMovInBlue() {
        if (didLaunchMibInit) return;
        didLaunchMibInit = true;

        MIBGlobalListener.getInstance().initializeMIB(this, bluetoothToken, false);
    }

    /**
     * super.onDestroy runs during this call, whether destroyService calls back at once, later or
     * throws.
     */
    @Override
    protected void onDestroy() {
        // The receiver goes first, so no broadcast reaches the views during teardown.
        // destroyService gets an empty completion callback, and any exception it throws is
        // dropped.
        unregisterMIbReceiver();
        try {
            MIBManager.destroyService(() -> { });
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE:
                // An empty or partly denied result shows a dialog whose OK button asks again. The
                // boolean returned by requestForAllPermissions is dropped there, so only a later
                // result callback or onStart can start initialization.
                if (areAllPermissionGranted(grantResults)) {
                    initMovInBlue();
                } else {
                    displayDialog(R.string.accept_authorizations, R.string.ok, this::requestForAllPermissions);
                }
                break;
        }
    }

    /**
     * Adds the permission only when the check result matches neither PERMISSION_GRANTED nor
     * awaitedValue and a list was given; a null list makes the call do nothing.
     */
    private void checkPermission(String permission, int awaitedValue, ArrayList<String> requiredPermission) {
        int res = ContextCompat.checkSelfPermission(this, permission);
        if (res != PackageManager.PERMISSION_GRANTED && res != awaitedValue && requiredPermission != null) {
            requiredPermission.add(permission);
        }
    }

    /**
     * Only fine location is checked, so the array holds zero or one entry.
     */
    private String[] checkAllPermissions() {
        ArrayList<String> requiredPermissions = new ArrayList<>();

        // Check location permission
        checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, 4096, requiredPermissions);

        String[] pendingPermissions = new String[requiredPermissions.size()];
        requiredPermissions.toArray(pendingPermissions);
        return pendingPermissions;
    }

    /**
     * requestPermissions answers asynchronously, so the second check right after a request
     * normally still finds the permission missing and returns false. True means nothing was
     * missing at the time of the call.
     */
    private boolean requestForAllPermissions() {
        String[] pendingPermissions = checkAllPermissions();
        if (pendingPermissions.length != 0) {
            ActivityCompat.requestPermissions(this, pendingPermissions, PERMISSIONS_REQUEST_CODE);
        }
        return checkAllPermissions().length == 0;
    }

    /**
     * Any single PERMISSION_DENIED entry, or an empty result from an interrupted request, means
     * not everything was granted.
     */
    private boolean areAllPermissionGranted(int[] grantResults) {
        return grantResults.length > 0 && !ArrayUtils.contains(grantResults, PackageManager.PERMISSION_DENIED);
    }

    /**
     * Posts to the UI thread so callers on any thread can use it; the positive button runs the
     * action, if one was given, before dismissing.
     */
    protected void displayDialog(final int textId, final int btnText, final Runnable action) {
        runOnUiThread(() -> {
            new AlertDialog.Builder(this)
                    .setMessage(textId)
                    .setPositiveButton(btnText, (di, which) -> {
                        if (action != null) action.run();
                        di.dismiss();
                    })
                    .show();
        });
    }

    /*
     *
     * LISTENERS
     *
     */

    @Override
    public void onBackPressed() {
        // Disable back key
    }

    /**
     * Finishes at any point, during the download or after the result; onDestroy then unregisters
     * the receiver and destroys the MIB service.
     */
    public void cancelAction(View view) {
        finish();
    }

    /*
     *
     * UI
     *
     */

    protected void onKeyDownloadFinished(int messageId) {
        // Shared end for every outcome, including the early check failures in downloadKey. It
        // unregisters even when the receiver is already gone, clears the percentage and replaces
        // the progress bar with the message.
        unregisterMIbReceiver();

        tvPercentage.setText(null);
        tvProgress.setText(messageId);
        progressBar.setVisibility(View.GONE);
        btnCancel.setText(R.string.ok);
    }

    private void unregisterMIbReceiver() {
        try {
            // unregisterReceiver throws when the receiver is not registered. Swallowing that lets
            // the success path, onKeyDownloadFinished and onDestroy all call this.
            unregisterReceiver(mibCallbacksReceiver);
        } catch (Exception e) {
            // Already unregistered
        }
    }
}

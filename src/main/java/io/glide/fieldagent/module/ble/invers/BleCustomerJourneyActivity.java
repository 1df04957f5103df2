/*
 * Runs a Bluetooth Low Energy session with a vehicle for one task. It checks the task's token and
 * waits for Bluetooth and location. It then scans for the device or reuses one already found,
 * binds BluetoothLeService and connects with the token's session key and token. The GATT receiver
 * steps the handshake (services discovered, then indications, then authentication, then ready) and
 * stores the status1, driving information, card monitoring and GPS payloads the service
 * broadcasts. Each status1 arrival calls gotoNextBleCommand, which runs the command queued in
 * nextBleCommand once vehicle data is complete. Lock or unlock success clears
 * stillNeedsBLEConnection, which stops failure handling.
 */
package io.glide.fieldagent.module.ble.invers;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.LayoutRes;
import androidx.core.content.ContextCompat;

import io.glide.fieldagent.R;
import io.glide.fieldagent.models.LocalBluetoothToken;
import io.glide.fieldagent.models.LocalDatabase;
import io.glide.fieldagent.module.ble.view.BLEChecksView;
import io.glide.fieldagent.module.ble.view.BLEConnectionView;
import io.glide.fieldagent.module.main.BaseAppCompatActivity;
import io.glide.fieldagent.util.Log;

import java.util.Date;

/**
 * onCreate here only validates the token and registers the GATT receiver; a subclass such as
 * BleLockActivity queues nextBleCommand and calls scanForBleDevice itself, after calling
 * setContentView with a layout that holds the ids looked up there.
 */
public abstract class BleCustomerJourneyActivity extends BaseAppCompatActivity implements BleScanner.BleScanListener {

    private static final String BLE_CUSTOMER_JOURNEY_ACTIVITY_TAG = "BleCustomerJourneyActivity";

    // MARK: Intent Request Codes
    private static final int DAMAGE_REPORTS_START_INTENT_REQUEST_CODE = 533;

    /**
     * Request code matched in onRequestPermissionsResult; results for any other code only reach
     * super.
     */
    protected static final int PERMISSIONS_REQUEST = 255;

    /**
     * Set true only by the ACTION_INIT_READY broadcast and cleared by every disconnect and
     * failure; command methods send only while it is true, and otherwise queue themselves and
     * rescan.
     */
    protected boolean bleConnectedToVehicle;

    protected String vehicleName;

    /**
     * Read from intent extras that default to false and set before either finish check, so they
     * are non-null after onCreate; isScooter picks the scooter branches in isVehicleInfoReady,
     * canCloseVehicle and onActivityResult.
     */
    protected Boolean isElectric, isScooter;

    /**
     * Counts connection attempts including the first; each Retry click adds one.
     */
    protected int connectionAttempts = 1;

    /**
     * Evaluated at construction from the runtime class, so it is true for BleUnlockActivity and
     * its subclasses; it is passed to the connection view.
     */
    boolean isUnlock = this instanceof BleUnlockActivity;

    // MARK: UI
    private BLEConnectionView viewBLEConnection;

    /**
     * Command to run once connected with complete data; each command method clears it first and
     * sets it back to itself only when it must wait for a connection or a retry.
     */
    protected BLE_COMMAND nextBleCommand;
    /**
     * Latest payloads, replaced on each broadcast and not cleared by disconnect;
     * isVehicleInfoReady and VehicleInfo read them.
     */
    private byte[] status1Data;
    private byte[] drivingInformationData;
    private byte[] cardMonitoringData;
    private byte[] gpsData;

    /**
     * Loaded in onCreate and required to be an Invers token; supplies the device id for scanning
     * and the session key and token for connect.
     */
    protected LocalBluetoothToken bluetoothToken;
    /**
     * Set by the first detected device; later scanForBleDevice calls reconnect to it without
     * scanning.
     */
    private BluetoothDevice bleDevice;

    /**
     * Non-null only from onServiceConnected until the next disconnect; the receiver and
     * writeCommand check it before use.
     */
    private BluetoothLeService bluetoothLeService;
    private ServiceConnection serviceConnection;
    /**
     * Makes unbindService run once per bindService, however often disconnect is called.
     */
    private boolean isBleServiceBound = false;

    private Button btnLockAndFinish;
    protected BLEChecksView bleChecksView;
    /**
     * Set by bleCloseDoors; stops the checkBleStatusForClosing polling loop.
     */
    protected boolean didFinishBleChecks = false;

    /**
     * Cleared by onLockSuccess and onUnlockSuccess; after that, Bluetooth turning off, GATT
     * disconnects and debug errors no longer show failure, and onResume no longer scans.
     */
    protected boolean stillNeedsBLEConnection = true;
    /**
     * Set while a scan waits for Bluetooth and location, which scanForBleDevice found off.
     */
    private boolean scanWaitsForBluetoothAndGPS = false;
    /**
     * Once lock or unlock has succeeded, Bluetooth and location changes no longer update the
     * connection view. A scan that waited for them starts once both are on.
     */
    private final BroadcastReceiver bluetoothAndLocationStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!stillNeedsBLEConnection) return;
            // checkBluetoothAndGPS runs on every event, even with no scan waiting, so the
            // connection view always shows which service is missing.
            if (checkBluetoothAndGPS() && scanWaitsForBluetoothAndGPS) scanForBleDevice();
        }
    };

    /**
     * Milliseconds since the epoch of the latest status1 arrival.
     */
    private long lastBLEConnectionSuccessTimestamp = 0;
    /**
     * Unregistered by each disconnect and registered again in onDeviceDetected, so only the
     * current connection's broadcasts arrive.
     */
    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (stillNeedsBLEConnection && BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // Only off and turning-off states fail; a missing extra yields ERROR, which also
                // fails.
                if (BluetoothAdapter.STATE_ON == state || BluetoothAdapter.STATE_TURNING_ON == state) return;
                bleConnectionFailed();
            } else if (stillNeedsBLEConnection && "io.glide.fieldagent.ACTION_GATT_DISCONNECTED".equals(action)) {
                bleConnectionFailed();
            } else if ("io.glide.fieldagent.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                if (bluetoothLeService != null) {
                    bluetoothLeService.initializeIndications();
                }
            } else if ("io.glide.fieldagent.ACTION_INDICATIONS_INITIALIZED".equals(action)) {
                if (bluetoothLeService != null) {
                    bluetoothLeService.startAuthentication();
                }
            } else if ("io.glide.fieldagent.ACTION_INIT_READY".equals(action)) {
                // The queued command does not start here; it waits for the next status1 broadcast,
                // which calls gotoNextBleCommand.
                bleConnectedToVehicle = true;
            } else if ("io.glide.fieldagent.ACTION_STATUS_1_AVAILABLE".equals(action)) {
                status1Data = intent.getByteArrayExtra("io.glide.fieldagent.EXTRA_DATA");
                lastBLEConnectionSuccessTimestamp = new Date().getTime();
                gotoNextBleCommand();
            } else if ("io.glide.fieldagent.ACTION_DRIVING_INFORMATION_AVAILABLE".equals(action)) {
                drivingInformationData = intent.getByteArrayExtra("io.glide.fieldagent.EXTRA_DATA");
            } else if ("io.glide.fieldagent.ACTION_CARD_MONITORING_AVAILABLE".equals(action)) {
                cardMonitoringData = intent.getByteArrayExtra("io.glide.fieldagent.EXTRA_DATA");
            } else if ("io.glide.fieldagent.ACTION_GPS_AVAILABLE".equals(action)) {
                gpsData = intent.getByteArrayExtra("io.glide.fieldagent.EXTRA_DATA");
            } else if ("io.glide.fieldagent.ACTION_DEBUG_AVAILABLE".equals(action)) {
                final byte[] data = intent.getByteArrayExtra("io.glide.fieldagent.EXTRA_DATA");
                // A positive first byte means failure while a connection is still needed; as Java
                // bytes are signed, first bytes of 0x80 and above are negative and pass.
                if (stillNeedsBLEConnection && data != null && data.length > 0 && data[0] > 0) {
                    bleConnectionFailed();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing task id, or a token that is missing or not Invers, finishes before the
        // receiver is registered; subclasses check isFinishing after calling super.
        final String taskId = getIntent().getStringExtra("taskId");
        vehicleName = getIntent().getStringExtra("vehicleName");
        isElectric = getIntent().getBooleanExtra("isElectric", false);
        isScooter = getIntent().getBooleanExtra("isScooter", false);

        if (TextUtils.isEmpty(taskId)) {
            finish();
            return;
        }

        bluetoothToken = LocalDatabase.Companion.getBluetoothTokenForTask(this, taskId);
        if (bluetoothToken == null || !bluetoothToken.isInvers()) {
            finish();
            return;
        }

        // disconnectBLEConnectionToVehicle unregisters this receiver, and onDeviceDetected
        // registers it again. Not exported, so only this app's broadcasts and the system's
        // Bluetooth state reach it.
        ContextCompat.registerReceiver(this, gattUpdateReceiver, BleConstants.makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Must run before any scan, since checkBluetoothAndGPS and bleConnectionFailed write to
     * viewBLEConnection.
     */
    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        setSupportActionBar(findViewById(R.id.toolbar));
        setUpActionBar();

        viewBLEConnection = findViewById(R.id.view_ble_connection);
        viewBLEConnection.setUnlock(isUnlock);
        viewBLEConnection.setVehicleName(vehicleName);
        viewBLEConnection.setOnCloseClickListener(view -> BleCustomerJourneyActivity.this.finish());
        // Retry rescans; any command still in nextBleCommand runs when the new connection delivers
        // status1.
        viewBLEConnection.setOnRetryClickListener(view -> {
            scanForBleDevice();
            connectionAttempts++;
        });

        btnLockAndFinish = findViewById(R.id.btn_lock_and_finish);
        bleChecksView = findViewById(R.id.view_ble_checks);
    }

    /**
     * Paired with onStop, so state changes are heard only while started; onResume covers changes
     * made while stopped.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(bluetoothAndLocationStateChangedReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        unregisterReceiver(bluetoothAndLocationStateChangedReceiver);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Catches Bluetooth or location turned on in the system settings while the state receiver
        // was unregistered.
        if (stillNeedsBLEConnection && checkBluetoothAndGPS() && scanWaitsForBluetoothAndGPS) {
            scanForBleDevice();
        }
    }

    @Override
    public void onDestroy() {
        // disconnect may run repeatedly (back press, then destroy): the unregister is wrapped and
        // the other steps are guarded.
        disconnectBLEConnectionToVehicle();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        disconnectBLEConnectionToVehicle();
        super.onBackPressed();
    }

    /**
     * A new connection object for each bind, since disconnect nulls the old one after unbinding.
     */
    private void initServiceConnection() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                bluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
                // A failed initialize tears down the binding before the failure state is shown.
                if (!bluetoothLeService.initialize()) {
                    Log.e(BLE_CUSTOMER_JOURNEY_ACTIVITY_TAG, "Unable to initialize Bluetooth");
                    disconnectBLEConnectionToVehicle();
                    bleConnectionFailed();
                } else {
                    BleCustomerJourneyActivity.this.onServiceConnected();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                disconnectBLEConnectionToVehicle();
            }
        };
    }

    /**
     * While a command is queued but data is incomplete, it polls itself with a delay of 1; once
     * ready it dispatches on nextBleCommand, and with nothing queued later status1 broadcasts do
     * nothing.
     */
    private void gotoNextBleCommand() {
        if (!isVehicleInfoReady()) {
            if (nextBleCommand != null) {
                runOnUIThreadDelayed(this::gotoNextBleCommand, 1);
            }
            return;
        }

        if (nextBleCommand != null) {
            switch (nextBleCommand) {
                case OPEN_DOORS:
                    bleOpenDoors();
                    break;
                case OPEN_IMMOBILIZER:
                    bleOpenImmobilizer();
                    break;
                case CLOSE_DOORS:
                    bleCloseDoors();
                    break;
                case CLOSE_IMMOBILIZER:
                    bleCloseImmobilizer();
                    break;
                case UNLOCK_SCOOTER:
                    bleUnlockScooter();
                    break;
                case CHECK_VEHICLE_INFO:
                    // Hides the connection view and reveals the checks; checkBleStatusForClosing
                    // then clears the queue and keeps polling on its own.
                    runOnUIThreadDelayed(() -> {
                        viewBLEConnection.setVisibility(View.INVISIBLE);
                        showBLEChecksView();
                        checkBleStatusForClosing();
                    }, 0);
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * Example: a scooter with status1 {0,0,0} is not ready and {0,1,0} is ready; a car also needs
     * non-empty driving information and a non-zero card monitoring byte. GPS data is never
     * required.
     */
    private boolean isVehicleInfoReady() {
        // Status1 data is always required
        if (this.status1Data == null) return false;

        boolean status1DataHasValues = false;
        for (byte b : this.status1Data) {
            if (0 != b) {
                status1DataHasValues = true;
                break;
            }
        }

        if (isScooter) {
            return status1DataHasValues;
        }

        // Car data
        if (!status1DataHasValues || this.drivingInformationData == null || this.drivingInformationData.length <= 0 || this.cardMonitoringData == null || this.cardMonitoringData.length <= 0)
            return false;
        // If any card monitoring byte is non-zero then vehicle info is ready
        for (byte b : this.cardMonitoringData) {
            if (0 != b) {
                return true;
            }
        }

        return false;
    }

    // MARK: Scanning for BLE Device

    protected void scanForBleDevice() {
        // Waits until Bluetooth and location are both available; the state receiver and onResume
        // then scan. A device that was already found is reused without scanning.
        scanWaitsForBluetoothAndGPS = !checkBluetoothAndGPS();
        if (scanWaitsForBluetoothAndGPS) return;

        // If there is a device already, connect to that one
        if (this.bleDevice != null) {
            this.onDeviceDetected(bleDevice);
            return;
        }

        // Any exception from creating or starting the scanner shows failure; results arrive later
        // through onDeviceDetected or onScanFailed.
        try {
            BleScanner scanner = new BleScanner(this, this);
            scanner.scanForBleDevice(bluetoothToken.getDeviceId());
        } catch (Exception e) {
            bleConnectionFailed();
        }
    }

    /**
     * Besides returning the check, it sets the connection view: CONNECTING when both are on,
     * otherwise the MISSING state that names what is off.
     */
    private boolean checkBluetoothAndGPS() {
        final boolean hasBLE = BleTools.isBluetoothEnabled();
        final boolean hasGPS = BleTools.isLocationAuthorizedAndEnabled(this);

        if (hasBLE && hasGPS) {
            viewBLEConnection.setState(BLEConnectionView.State.CONNECTING);
        } else if (hasBLE) {
            viewBLEConnection.setState(BLEConnectionView.State.MISSING_GPS);
        } else {
            if (hasGPS) {
                viewBLEConnection.setState(BLEConnectionView.State.MISSING_BLE);
            } else {
                viewBLEConnection.setState(BLEConnectionView.State.MISSING_BLE_GPS);
            }
        }

        return (hasBLE && hasGPS);
    }

    @Override
    public void onDeviceDetected(BluetoothDevice bluetoothDevice) {
        Log.d("device detected", bluetoothDevice.getName());

        // Any previous connection is torn down first, then the receiver is registered again so it
        // is active before the service starts broadcasting.
        disconnectBLEConnectionToVehicle();
        ContextCompat.registerReceiver(this, gattUpdateReceiver, BleConstants.makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        this.bleDevice = bluetoothDevice;

        Intent intent = new Intent(this, BluetoothLeService.class);
        initServiceConnection();
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        // Marked bound right after bindService, so disconnect unbinds even if onServiceConnected
        // never ran.
        isBleServiceBound = true;
    }

    @Override
    public void onScanFailed() {
        Log.d("device scan failed", "---");
        this.bleConnectionFailed();
    }

    /**
     * nextBleCommand is left as it is, so Retry resumes the queued command.
     */
    protected void bleConnectionFailed() {
        bleConnectedToVehicle = false;
        viewBLEConnection.setState(BLEConnectionView.State.FAILURE);
    }

    private void disconnectBLEConnectionToVehicle() {
        try {
            // Android throws IllegalArgumentException when the receiver is not registered, as on a
            // second disconnect; it is ignored.
            unregisterReceiver(gattUpdateReceiver);
        } catch (Exception ignored) {
        }

        bleConnectedToVehicle = false;
        if (bluetoothLeService != null) {
            bluetoothLeService.disconnect();
            bluetoothLeService = null;
        }

        if (isBleServiceBound) {
            isBleServiceBound = false;
            unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    /**
     * Reached only after initialize succeeded; bleDevice is set before binding, so it is non-null
     * here.
     */
    private void onServiceConnected() {
        BluetoothLeService service = getBluetoothLeService();
        service.connect(bleDevice, this.bluetoothToken.getSessionKey(), this.bluetoothToken.getToken());
    }

    public BluetoothLeService getBluetoothLeService() {
        return this.bluetoothLeService;
    }

    /**
     * Does nothing when not bound or when the command is null; the view update is posted to the UI
     * thread.
     */
    protected void writeCommand(final Command command) {
        if (bluetoothLeService != null && command != null) {
            bluetoothLeService.writeCommand(command.toByteArray());
            runOnUiThread(() -> BleCustomerJourneyActivity.this.viewBLEConnection.setState(BLEConnectionView.State.SENDING_COMMAND));
        }
    }

    // MARK: BLE Commands

    void bleOpenDoors() {
        nextBleCommand = null;
        // Car unlock order: central lock open, then after a delay of 1 the immobilizer step, which
        // reports the result.
        if (bleConnectedToVehicle) {
            writeCommand(Command.CENTRAL_LOCK_OPEN);
            runOnUIThreadDelayed(this::bleOpenImmobilizer, 1);
        } else {
            nextBleCommand = BLE_COMMAND.OPEN_DOORS;
            scanForBleDevice();
        }
    }

    /**
     * Scooter order: immobilizer first, central lock after a delay of 1, then success after
     * another delay of 1, without reading status back.
     */
    protected void bleUnlockScooter() {
        nextBleCommand = null;
        if (bleConnectedToVehicle) {
            writeCommand(Command.IMMOBILIZER_UNLOCK);
            runOnUIThreadDelayed(() -> {
                writeCommand(Command.CENTRAL_LOCK_OPEN);
                runOnUIThreadDelayed(this::onUnlockSuccess, 1);
            }, 1);
        } else {
            nextBleCommand = BLE_COMMAND.UNLOCK_SCOOTER;
            scanForBleDevice();
        }
    }

    /**
     * Reached from bleOpenDoors, from gotoNextBleCommand, or from onActivityResult after the
     * damage reports screen.
     */
    void bleOpenImmobilizer() {
        nextBleCommand = null;
        if (bleConnectedToVehicle) {
            writeCommand(Command.IMMOBILIZER_UNLOCK);
            runOnUIThreadDelayed(() -> {
                // After a delay of 2, status1 byte 2 equal to 2 counts as unlocked. Otherwise the
                // command is sent once more and checked again after a further delay of 2; still
                // locked is a failure, and Retry queues the immobilizer again.
                if (isImmobilizeUnlocked()) {
                    onUnlockSuccess();
                } else {
                    // just try again
                    writeCommand(Command.IMMOBILIZER_UNLOCK);
                    runOnUIThreadDelayed(() -> {
                        if (isImmobilizeUnlocked()) {
                            onUnlockSuccess();
                        } else {
                            nextBleCommand = BLE_COMMAND.OPEN_IMMOBILIZER;
                            bleConnectionFailed();
                        }
                    }, 2);
                }
            }, 2);
        } else {
            nextBleCommand = BLE_COMMAND.OPEN_IMMOBILIZER;
            scanForBleDevice();
        }
    }

    /**
     * Reads the latest status1, which the receiver refreshes during the delay.
     */
    private boolean isImmobilizeUnlocked() {
        return status1Data != null && status1Data[2] == 2;
    }

    protected void bleCloseDoors() {
        // Set before the connection check, so polling stops even when the lock has to reconnect
        // first.
        didFinishBleChecks = true;

        nextBleCommand = null;
        if (bleConnectedToVehicle) {
            writeCommand(Command.CENTRAL_LOCK_CLOSE);
            runOnUIThreadDelayed(this::bleCloseImmobilizer, 1);
        } else {
            nextBleCommand = BLE_COMMAND.CLOSE_DOORS;
            scanForBleDevice();
        }
    }

    /**
     * Reports lock success after a delay of 1 without reading status back.
     */
    private void bleCloseImmobilizer() {
        nextBleCommand = null;
        if (bleConnectedToVehicle) {
            writeCommand(Command.IMMOBILIZER_LOCK);
            runOnUIThreadDelayed(this::onLockSuccess, 1);
        } else {
            nextBleCommand = BLE_COMMAND.CLOSE_IMMOBILIZER;
            scanForBleDevice();
        }
    }

    /**
     * Polls with a delay of 1 while the checks view is shown, refreshing vehicle info and enabling
     * the lock button only while canCloseVehicle holds. It returns at once after closing starts or
     * while another command is queued; when not connected it queues itself and rescans, which ends
     * this loop until gotoNextBleCommand calls it again.
     */
    private void checkBleStatusForClosing() {
        if (didFinishBleChecks || !(nextBleCommand == null || BLE_COMMAND.CHECK_VEHICLE_INFO == nextBleCommand)) {
            return;
        }

        nextBleCommand = null;
        if (!bleConnectedToVehicle) {
            nextBleCommand = BLE_COMMAND.CHECK_VEHICLE_INFO;
            scanForBleDevice();
            return;
        }

        if (isVehicleInfoReady()) {
            VehicleInfo vehicleInfo = new VehicleInfo(this.status1Data, this.cardMonitoringData, this.drivingInformationData, this.gpsData);
            bleChecksView.updateVehicleInfo(vehicleInfo, isElectric, isScooter, false, false, false, false);
        } else {
            // bleConnectionFailed clears bleConnectedToVehicle, so the next poll queues
            // CHECK_VEHICLE_INFO and rescans.
            bleConnectionFailed();
        }

        btnLockAndFinish.setEnabled(canCloseVehicle());
        runOnUIThreadDelayed(this::checkBleStatusForClosing, 1);
    }

    /**
     * Closing needs complete data, engine off and doors closed; a scooter also needs handlebar not
     * up and helmet not out, a car key and both cards not out.
     */
    protected boolean canCloseVehicle() {
        if (isVehicleInfoReady()) {
            VehicleInfo vehicleInfo = new VehicleInfo(this.status1Data, this.cardMonitoringData, this.drivingInformationData, this.gpsData);
            if (vehicleInfo.isEngineOn() || vehicleInfo.areDoorsOpen()) return false;

            if (isScooter) {
                return (!vehicleInfo.isHandlebarUp() && !vehicleInfo.isHelmetOut());
            }
            return (!vehicleInfo.isKeyOut() && !vehicleInfo.isCard1Out() && !vehicleInfo.isCard2Out());
        }
        return false;
    }

    // MARK: Actions

    private void onUnlockSuccess() {
        // Cleared first, so later Bluetooth or location changes no longer redraw the view or
        // rescan.
        stillNeedsBLEConnection = false;
        disconnectBLEConnectionToVehicle();
        viewBLEConnection.setState(BLEConnectionView.State.SUCCESS);
    }

    protected void onLockSuccess() {
        stillNeedsBLEConnection = false;
        disconnectBLEConnectionToVehicle();
        // Shown again because the CHECK_VEHICLE_INFO step hid it.
        viewBLEConnection.setVisibility(View.VISIBLE);
        viewBLEConnection.setState(BLEConnectionView.State.SUCCESS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the damage reports screen returns OK, a scooter counts as unlocked at once; a car
        // opens the immobilizer now or queues it, and queuing alone does not scan.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == DAMAGE_REPORTS_START_INTENT_REQUEST_CODE) {
                if (isScooter) {
                    onUnlockSuccess();
                } else if (bleConnectedToVehicle) {
                    bleOpenImmobilizer();
                } else {
                    nextBleCommand = BLE_COMMAND.OPEN_IMMOBILIZER;
                }
            }
        }
    }

    // MARK: - Permissions handlers

    @Override
    @CallSuper
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST) {
            // Empty grant results, as from a cancelled request, change nothing.
            if (grantResults.length > 0) {
                boolean permissionsGranted = true;
                for (int grantResult : grantResults) {
                    // Any grant results < 0 indicate that a specific permission was denied
                    if (grantResult < 0) {
                        permissionsGranted = false;
                        break;
                    }
                }
                if (permissionsGranted) {
                    permissionGranted();
                } else {
                    permissionNotGranted();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected void permissionGranted() {
        scanForBleDevice();
    }

    /**
     * Denied permissions show the missing-location state.
     */
    protected void permissionNotGranted() {
        viewBLEConnection.setState(BLEConnectionView.State.MISSING_GPS);
    }

    /**
     * Read from the intent on each call; false when the extra is absent.
     */
    protected boolean isLockOnlyMode() {
        return getIntent().getBooleanExtra("lock_only", false);
    }

    /**
     * Empty hook, called from the CHECK_VEHICLE_INFO step; subclasses override it to reveal their
     * checks layout.
     */
    protected void showBLEChecksView() {

    }

    public enum BLE_RESULT_REASON {
        SUCCESS_NEW_CONNECTION,
        SUCCESS_ALREADY_CONNECTED,
        FAILURE_DISCOVERY,
        FAILURE_AUTHENTICATION,
        FAILURE_GET_INFO
    }

    /**
     * Work queued for gotoNextBleCommand; each value maps to one command method, and
     * CHECK_VEHICLE_INFO maps to the checks view.
     */
    public enum BLE_COMMAND {
        OPEN_IMMOBILIZER,
        CLOSE_IMMOBILIZER,
        OPEN_DOORS,
        CLOSE_DOORS,
        UNLOCK_SCOOTER,
        CHECK_VEHICLE_INFO
    }

}

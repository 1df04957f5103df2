/*
 * Turns the callbacks of the MIB SDK into broadcasts that stay inside this app. One shared
 * singleton acts as the SDK listener and also holds the session state. initializeMIB must run
 * first: it stores the context and token and starts library init. Next, onInitLibEnded starts the
 * BLE scan and initializes the key user. Init success is broadcast once both the user is
 * initialized and the TA is installed, by whichever callback arrives last. Vehicle callbacks are
 * filtered to the token's vehicle, whose state, along with command results, time synchronization
 * and init progress, is reported as broadcast actions with an optional message extra.
 */
package io.glide.fieldagent.module.ble.mib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;
import com.movinblue.sdk.MIBBleManager;
import com.movinblue.sdk.MIBCommand;
import com.movinblue.sdk.MIBError;
import com.movinblue.sdk.MIBException;
import com.movinblue.sdk.MIBKey;
import com.movinblue.sdk.MIBListener;
import com.movinblue.sdk.MIBLog;
import com.movinblue.sdk.MIBManager;
import com.movinblue.sdk.MIBTa;
import com.movinblue.sdk.MIBVehicle;
import com.movinblue.sdk.MIBVehiclePropertyTable;
import com.movinblue.sdk.MIBVehicleTable;
import com.movinblue.sdk.MIBVehicleTimeSynchroManager;

import io.glide.fieldagent.R;
import io.glide.fieldagent.models.LocalBluetoothToken;
import io.glide.fieldagent.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Global MIB Listener class
 * handle MIB callbacks
 * and relays them as broadcasts
 */
public class MIBGlobalListener extends MIBListener {
    private static final String TAG = "MIBGlobalListener";
    /**
     * Extra key under which every broadcast from this class carries its optional text detail.
     */
    public static final String ARG_MESSAGE = "message";

    // Static reference to context
    private static WeakReference<Context> staticContext;

    /**
     * Created lazily by getInstance and then shared by every caller for the life of the process.
     */
    private static MIBGlobalListener instance = null;

    private MIBManager mibManager = MIBManager.getInstance(); // mib manager

    /**
     * Key user ID reported by the last successful onInitializeUserEnded. initializeUser compares
     * it with the token's user ID to skip re-initializing the same user, and onTAReady compares it
     * to decide whether init is complete.
     */
    private String initializedMibUserId = null;
    /**
     * Set by initializeMIB. initializeUser, onTAReady, isCurrentTaskVehicle and onMIBInitCompleted
     * read it without a null check, so it must be set before SDK callbacks arrive.
     */
    private LocalBluetoothToken bluetoothToken;
    /**
     * When false, the BLE scan is never started and the vehicle-ready broadcast is never sent.
     */
    private boolean mustProcessCommand = false;
    /**
     * Set on TA success or readiness and combined with mibManager.isTAInstalled(), so either
     * source counts as installed.
     */
    private boolean taInstalled = false;
    /**
     * The last matching vehicle, or null after removal or key expiry. onReadyToSendCommand replays
     * it so a vehicle-ready check can succeed later.
     */
    private MIBVehicle currentTaskVehicle;
    /**
     * Reset by every initializeMIB and set only when the SDK adds the task vehicle, so
     * vehicle-ready needs an add event in the current session.
     */
    private boolean virtualKeyReadyToBeUsed = false;
    /**
     * True only during a mandatory time sync of the task vehicle; while set, broadcastStatus drops
     * the vehicle-ready action.
     */
    private boolean timeSynchronizationInProgress = false;
    /**
     * Cleared when a command is sent and set by the final, non-RETRY result; a later non-mandatory
     * sync reports it.
     */
    private MIBException lastCommandError;

    /**
     * Deferred halt request, set when haltMIBSdk is called before the SDK can send commands and
     * consumed by onReadyToSendCommand.
     */
    private boolean haltMIBSdk = false;

    public MIBVehicle getCurrentTaskVehicle() {
        return currentTaskVehicle;
    }

    /**
     * Obtain singleton instance of the Global listener
     */
    public static synchronized MIBGlobalListener getInstance() {
        if (instance == null) {
            instance = new MIBGlobalListener();

            // Both retry limits are set only when the singleton is first created, so they hold for
            // the whole process.
            MIBManager.Configuration.setCommandVehicleMaxRetry(2);
            MIBManager.Configuration.setRequestDataVehicleMaxRetry(2);
        }
        return instance;
    }

    private MIBGlobalListener() {
        // private constructor
    }

    /**
     * Initialize MIB context
     */
    public void initializeMIB(Activity ctx, LocalBluetoothToken token, boolean processCommand) {
        // Only the application context is kept, through a weak reference, so this singleton does
        // not retain the activity passed in.
        staticContext = new WeakReference<>(ctx.getApplicationContext());
        bluetoothToken = token;
        mustProcessCommand = processCommand;
        // Per-session flags are reset so that state from an earlier init cannot mark the key ready
        // or trigger a pending halt.
        virtualKeyReadyToBeUsed = false;
        haltMIBSdk = false;
        // Sends a 0% progress broadcast before init starts; onTAInstalling later reports further
        // percentages.
        onMIBInitProgress(0);
        try {
            // Registers this object as the listener; on success, control continues in
            // onInitLibEnded.
            mibManager.init(this,
                    staticContext.get(),
                    "YOUR_MIB_AFFILIATION_TOKEN",
                    MIBConfig.ENV,
                    MIBLog.Level.DEBUG,
                    true,
                    false,
                    false,
                    null,
                    staticContext.get().getString(R.string.app_name),
                    "",
                    "");
        } catch (MIBException e) {
            Log.e(TAG, "MIB lib initialization has failed", e);
            // On a synchronous init failure, the failure broadcast is still skipped when the token
            // reports itself as downloaded (see onMIBInitCompleted).
            onMIBInitCompleted(false, "Library initialization has failed.");
        }
    }

    void haltMIBSdk() {
        // If the SDK can already send commands, the service is destroyed now; otherwise the flag
        // makes onReadyToSendCommand destroy it.
        if (mibManager.isReadyToSendCommand()) {
            try {
                MIBManager.destroyService(() -> Log.i(TAG, "MIB SDK has been halted by haltMIBSdk method"));
            } catch (Exception e) {
            }
        } else {
            haltMIBSdk = true;
        }
    }

    private boolean isCurrentTaskVehicle(MIBVehicle vehicle) {
        // Case-insensitive match of the transceiver ID against the token's CIPU, so "ab12" matches
        // "AB12"; a null vehicle or ID gives false.
        return vehicle != null && vehicle.getTransceiverID() != null && vehicle.getTransceiverID().equalsIgnoreCase(bluetoothToken.getMibCIPU());
    }

    @Override
    public void onError(MIBException e) {
        Log.e(TAG, "onError: " + e.toString());
        Log.e(TAG, "onError detail:" + e.getDetail());
    }

    @Override
    public void onInitLibEnded(MIBException e) {
        if (e == null) {
            Log.d(TAG, "onInitLibEnded");
            // The BLE scan is started before user init, so vehicle callbacks can begin while the
            // key user is still being set up.
            startBleScanIfNeeded();
            initializeUser();
        } else {
            Log.e(TAG, "onInitLibEnded: " + e);
            // The failure message is the error's name, not its detail text.
            onMIBInitCompleted(false, e.getName().toString());
        }
    }

    public void startBleScanIfNeeded() {
        // Starts scanning only when commands will be sent and no scan is running, so repeated
        // calls are harmless.
        if (mustProcessCommand && !mibManager.isBleScanStarted()) {
            try {
                mibManager.startBleScan();
            } catch (MIBException me) {
                // BLE being off gets its own action with no message; any other scan error is
                // reported as a command failure with the exception message.
                if (MIBError.Name.BLE_NOT_ENABLED_ON_DEVICE.equals(me.getName())) {
                    broadcastStatus("io.glide.fieldagent.ACTION_MIB_MISSING_BLE_GPS");
                } else {
                    broadcastStatus("io.glide.fieldagent.ACTION_MIB_COMMAND_FAILURE", me.getMessage());
                }
            }
        }
    }

    private void initializeUser() {
        String mibUserId = bluetoothToken.getMibUserId();

        // A new non-empty user ID is initialized and completion follows in onInitializeUserEnded;
        // otherwise init completes at once only if a TA is already installed.
        if (!TextUtils.isEmpty(mibUserId) && !Objects.equals(mibUserId, initializedMibUserId)) {
            mibManager.initializeUser(mibUserId, true);
        } else if (mibManager.isTAInstalled() || taInstalled) {
            onMIBInitCompleted(true);
        }
    }

    @Override
    public void onTAInstalling(int progression) {
        if (progression == 0) {
            Log.i(TAG, "onTAInstalling: Ready for TA installation");
        } else if (progression == 100) {
            Log.i(TAG, "onTAInstalling: TA installation completed");
        } else {
            Log.i(TAG, "onTAInstalling: TA installing: " + progression + "%");
        }
        // The SDK's percentage is forwarded unchanged as init progress, so 0 and 100 are also
        // broadcast.
        onMIBInitProgress(progression);
    }

    @Override
    public void onTAInstallationEnded(MIBTa.InstallationStatus installationStatus, MIBException me) {
        String message = String.valueOf(installationStatus);
        // SUCCESS only records the flag and sends no success broadcast; NO_KEY_TO_PROCESS and
        // RETRY are only logged.
        switch (installationStatus) {
            case SUCCESS:
                Log.i(TAG, "onTAInstallationEnded: " + message);
                taInstalled = true;
                break;
            case FAILED:
                Log.e(TAG, "onTAInstallationEnded: " + message);
                break;
            case NO_KEY_TO_PROCESS:
            case RETRY:
                Log.w(TAG, "onTAInstallationEnded: " + message);
                break;
        }

        // Only FAILED ends init here, with the error name as message when an exception is
        // supplied.
        if (installationStatus == MIBTa.InstallationStatus.FAILED) {
            onMIBInitCompleted(false, me != null ? me.getName().toString() : null);
        }
    }

    @Override
    public void onTAReady() {
        Log.i(TAG, "onTAReady");
        taInstalled = true;
        // Completes init only if the token's user is already initialized. Otherwise
        // onInitializeUserEnded completes it later, since it sees the taInstalled flag set here.
        if (Objects.equals(bluetoothToken.getMibUserId(), initializedMibUserId)) {
            onMIBInitCompleted(true);
        }
    }

    @Override
    public void onInitializeUserEnded(String keyUserId, MIBException e) {
        if (e == null) {
            Log.i(TAG, "onInitializeUserEnded: keyUser = " + keyUserId);
            // Stored so a later initializeMIB with the same user ID skips user init.
            initializedMibUserId = keyUserId;
            if (mibManager.isTAInstalled() || taInstalled) { // ta already installed
                onMIBInitCompleted(true);
            }
        } else {
            Log.e(TAG, "onInitializeUserEnded / Key user: " + keyUserId + " / onInitializeUserFailed: " + e);
            onMIBInitCompleted(false, e.getName().toString());
        }
    }

    @Override
    public void onPushReceived(RemoteMessage remoteMessage) {
        Log.i(TAG, "push: " + remoteMessage.getData());
    }

    @Override
    public void onBleScanStatus(MIBBleManager.MIBBleScanStatus mibBleScanStatus, MIBException e) {
        if (e == null) {
            Log.i(TAG, "onBleScanStatus: " + mibBleScanStatus);
        } else {
            Log.e(TAG, "onBleScanStatus: " + mibBleScanStatus, e);
            if (MIBError.Name.BLE_NOT_ENABLED_ON_DEVICE.equals(e.getName())) {
                broadcastStatus("io.glide.fieldagent.ACTION_MIB_MISSING_BLE_GPS", e.getName().toString());
            }
        }
    }

    /**
     * Bulk updates are ignored; the per-vehicle callbacks below drive all vehicle handling.
     */
    @Override
    public void onUpdate(List<MIBVehicle> vehicles) {
    }

    @Override
    public void onVehicleUpdated(MIBVehicle vehicle, MIBVehiclePropertyTable vehiclePropertyTable, MIBVehicleTable vehicleTable) {
        Log.i(TAG, "onVehicleUpdated(" + vehicle.getMibKey().getTransceiverID() + "): " + vehiclePropertyTable.toString());
        if (isCurrentTaskVehicle(vehicle)) {
            onCurrentTaskVehicleUpdated(vehicle);
        }
    }

    @Override
    public void onVehicleAdded(MIBVehicle vehicle, MIBVehicleTable vehicleTable) {
        Log.i(TAG, "onVehicleAdded: " + vehicle.getMibKey().getTransceiverID());
        if (isCurrentTaskVehicle(vehicle)) {
            // The only place the key is marked usable, which is a precondition for the
            // vehicle-ready broadcast.
            virtualKeyReadyToBeUsed = true;
            onCurrentTaskVehicleUpdated(vehicle);
        }
    }

    @Override
    public void onVehicleRemoved(MIBVehicle vehicle, MIBVehicleTable vehicleTable) {
        Log.i(TAG, "onVehicleRemoved: " + vehicle.getMibKey().getTransceiverID());
        if (isCurrentTaskVehicle(vehicle)) {
            // Removal and key expiry both clear the current vehicle and broadcast a command
            // failure carrying the given message.
            onCurrentTaskVehicleUpdated(null, "The virtual key is not yet available");
        }
    }

    @Override
    public void onKeyTimeRangeAvailable(MIBVehicle vehicle) {
        Log.i(TAG, "onKeyTimeRangeAvailable: " + vehicle.getMibKey().getTransceiverID());
        if (isCurrentTaskVehicle(vehicle)) {
            onCurrentTaskVehicleUpdated(vehicle);
        }
    }

    @Override
    public void onKeyTimeRangeExpired(MIBVehicle vehicle) {
        Log.i(TAG, "onKeyTimeRangeExpired: " + vehicle.getMibKey().getTransceiverID());
        if (isCurrentTaskVehicle(vehicle)) {
            onCurrentTaskVehicleUpdated(null, "Your virtual key is expired");
        }
    }

    @Override
    public void onRefreshKeys(MIBTa.KeyRetryStatus status, ArrayList<MIBKey> newShownKeyList, ArrayList<MIBKey> keyListWithVehicleId, ArrayList<MIBKey> keyListWithoutVehicleId, MIBException e) {
        // Key refresh results are only logged and change no state.
        String message = String.valueOf(status);
        if (e != null) {
            Log.e(TAG, "onRefreshKeys: " + message + ": " + e);
        } else {
            Log.i(TAG, "onRefreshKeys:  " + message);
        }
    }

    private void onCurrentTaskVehicleUpdated(MIBVehicle vehicle) {
        onCurrentTaskVehicleUpdated(vehicle, null);
    }

    private void onCurrentTaskVehicleUpdated(MIBVehicle vehicle, String detail) {
        // Stored before any check, including when null, so onReadyToSendCommand replays the latest
        // state.
        currentTaskVehicle = vehicle;
        if (vehicle != null) {
            Log.d(TAG, " vehicle.isKeyTimeAvailable(): " + vehicle.isKeyTimeAvailable());
            Log.d(TAG, " vehicle.getProximityState(): " + vehicle.getProximityState());
            Log.d(TAG, " vehicle.getMibLockState(): " + vehicle.getMibLockState());
            Log.d(TAG, " virtualKeyReadyToBeUsed: " + virtualKeyReadyToBeUsed);
            Log.d(TAG, " mibManager.isReadyToSendCommand():" + mibManager.isReadyToSendCommand());
            Log.d(TAG, " mustProcessCommand: " + mustProcessCommand);
            // All six conditions must hold, or nothing is sent. For example, a vehicle in
            // proximity while the SDK is not yet ready sends nothing until onReadyToSendCommand
            // replays it.
            if (vehicle.isKeyTimeAvailable() &&
                    vehicle.getProximityState() == MIBVehicle.ProximityState.YES &&
                    vehicle.getMibLockState() != MIBVehicle.LockState.UNKNOWN &&
                    virtualKeyReadyToBeUsed &&
                    mustProcessCommand &&
                    mibManager.isReadyToSendCommand()) {
                Log.i(TAG, "Launch MIB_ACTION_VEHICLE_READY intent");
                broadcastStatus("io.glide.fieldagent.ACTION_MIB_VEHICLE_READY", detail);
            }
        } else {
            // A null vehicle always produces a command failure, with the detail text when one is
            // given.
            broadcastStatus("io.glide.fieldagent.ACTION_MIB_COMMAND_FAILURE", detail);
        }
    }

    @Override
    public void onCommandSent(MIBVehicle vehicle, MIBCommand.ActionType type) {
        Log.i(TAG, "onCommandSent:" + type);
        // Clears the previous result so a sync ending before this command finishes does not report
        // an old error.
        lastCommandError = null;
    }

    @Override
    public void onCommandProcessed(MIBVehicle vehicle, MIBCommand.ActionType type, MIBCommand.CommandStatus status, MIBException e) {
        if (e == null) {
            Log.d(TAG, "onCommandProcessed: " + status);
        } else {
            Log.e(TAG, "onCommandProcessed: " + status + "/ error: " + e);
        }

        // RETRY is an intermediate result: neither the stored error nor any broadcast changes
        // until a final status arrives.
        if (status == MIBCommand.CommandStatus.RETRY) {
            return;
        }
        lastCommandError = e;
        if (status == MIBCommand.CommandStatus.OK) {
            broadcastStatus("io.glide.fieldagent.ACTION_MIB_COMMAND_SUCCESS");
        } else {
            // A desynchronized transceiver gets its own action. CMD_ALREADY_PROCESSING, or a
            // non-OK status with no exception, sends nothing.
            if (e != null && MIBError.Name.TRX_DESYNCHRONIZED.equals(e.getName())) {
                broadcastStatus("io.glide.fieldagent.ACTION_MIB_COMMAND_FAILURE_CAUSED_BY_SYNC", "The vehicle must be  synchronized.");
            } else if (e != null && e.getName() != MIBError.Name.CMD_ALREADY_PROCESSING) {
                broadcastStatus("io.glide.fieldagent.ACTION_MIB_COMMAND_FAILURE", e.getName().name());
            }
        }
    }

    @Override
    public void onReadyToSendCommand() {
        Log.i(TAG, "onReadyToSendCommand");

        // A pending halt takes priority, and the vehicle replay is skipped in that case.
        if (haltMIBSdk) {
            haltMIBSdk = false;
            try {
                MIBManager.destroyService(() -> Log.i(TAG, "MIBService has been halted by onReadyToSendCommand callback"));
            } catch (Exception e) {
            }
        } else if (currentTaskVehicle != null) {
            // Re-runs the vehicle-ready check, which may have failed earlier only because the SDK
            // could not yet send commands.
            onCurrentTaskVehicleUpdated(currentTaskVehicle);
        }
    }

    @Override
    public void onVehicleTimeSynchronizing(final MIBVehicle mibVehicle, final int progression,
                                           final MIBVehicleTimeSynchroManager.MIBTimeSynchronizationState step,
                                           final boolean isMandatory) {
        super.onVehicleTimeSynchronizing(mibVehicle, progression, step, isMandatory);
        // Logs only the first 15 characters of the transceiver ID; substring needs the ID to be at
        // least that long.
        Log.d(TAG, String.format(Locale.ENGLISH, "Time synchronizing %s: %d%%", mibVehicle.getTransceiverID().substring(0, 15), progression));
        // Only a mandatory sync of the task vehicle blocks vehicle-ready broadcasts.
        if (isMandatory && isCurrentTaskVehicle(mibVehicle)) {
            timeSynchronizationInProgress = true;
        }
    }

    @Override
    public void onVehicleTimeSynchronizationEnded(MIBVehicle mibVehicle, MIBVehicleTimeSynchroManager.State currentState, final MIBException e, boolean isMandatory) {
        super.onVehicleTimeSynchronizationEnded(mibVehicle, currentState, e, isMandatory);

        Log.d(TAG, String.format("Time synchronization of %s ended: %s", mibVehicle.getTransceiverID().substring(0, 15), currentState.name()), e);

        // Syncs of other vehicles return here without clearing the in-progress flag.
        if (!isCurrentTaskVehicle(mibVehicle)) {
            return;
        }
        timeSynchronizationInProgress = false;
        if (isMandatory) { // Force delay between time sync ended and sync success event
            // Posted to the main looper and sent 1000 ms later. The outcome is sync success, or
            // sync failure with the exception message.
            new Handler(Looper.getMainLooper()).postDelayed(() ->
                            broadcastStatus(e == null ? "io.glide.fieldagent.ACTION_MIB_SYNC_SUCCESS" : "io.glide.fieldagent.ACTION_MIB_SYNC_FAILURE",
                                    e == null ? null : e.getMessage()),
                    1000);
        } else {
            // A non-mandatory sync re-reports the last command's outcome. For example, an OK
            // command followed by such a sync broadcasts command success again.
            if (lastCommandError == null) {
                broadcastStatus("io.glide.fieldagent.ACTION_MIB_COMMAND_SUCCESS");
            } else {
                broadcastStatus("io.glide.fieldagent.ACTION_MIB_COMMAND_FAILURE", lastCommandError.getName().toString());
            }
        }
    }

    private void onMIBInitCompleted(boolean isSuccess) {
        onMIBInitCompleted(isSuccess, null);
    }

    private void onMIBInitCompleted(boolean isSuccess, String message) {
        // Nothing is broadcast before initializeMIB or once the context is gone, and every
        // broadcast stays inside this app. The same holds for the other broadcast helpers.
        if (staticContext != null && staticContext.get() != null) {
            if (isSuccess) {
                Intent broadcastIntent = new Intent("io.glide.fieldagent.ACTION_MIB_LIB_INIT_SUCCESS");
                staticContext.get().sendBroadcast(broadcastIntent.setPackage(staticContext.get().getPackageName()));
            } else {
                // A failure is not broadcast when the token reports itself as downloaded; success
                // is sent regardless of the token.
                if (bluetoothToken.getDownloaded()) {
                    return;
                }
                Intent broadcastIntent = new Intent("io.glide.fieldagent.ACTION_MIB_LIB_INIT_FAILURE");
                if (message != null) {
                    broadcastIntent.putExtra(ARG_MESSAGE, message);
                }
                staticContext.get().sendBroadcast(broadcastIntent.setPackage(staticContext.get().getPackageName()));
            }
        }
    }

    private void onMIBInitProgress(int percentCompleted) {
        if (staticContext != null && staticContext.get() != null) {
            Intent broadcastIntent = new Intent("io.glide.fieldagent.ACTION_MIB_LIB_INIT_PROGRESS");
            // The percentage travels as an int extra, separate from the message extra used
            // elsewhere.
            broadcastIntent.putExtra("io.glide.fieldagent.EXTRA_MIB_INIT_PERCENTAGE", percentCompleted);
            staticContext.get().sendBroadcast(broadcastIntent.setPackage(staticContext.get().getPackageName()));
        }
    }

    private void broadcastStatus(String status) {
        broadcastStatus(status, null);
    }

    private void broadcastStatus(String status, String detail) {
        if (staticContext != null && staticContext.get() != null) {
            // Vehicle-ready is dropped while a mandatory sync runs; every other status passes
            // through.
            if (timeSynchronizationInProgress && ("io.glide.fieldagent.ACTION_MIB_VEHICLE_READY".equals(status))) {
                return;
            }
            Intent broadcastIntent = new Intent(status);
            if (detail != null) {
                broadcastIntent.putExtra(ARG_MESSAGE, detail);
            }
            staticContext.get().sendBroadcast(broadcastIntent.setPackage(staticContext.get().getPackageName()));
        }
    }
}

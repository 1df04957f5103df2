/*
 * Stand-in for the MovinBlue SDK (com.movinblue.sdk, proprietary, not served), written from
 * module/ble/mib's calls. It keeps the key user and the trusted application (TA, the phone's key
 * store) for the life of the process, installs the TA with progress, scans for the cars in
 * Bluetooth range that the user holds a key for, and sends them lock and unlock. Callbacks come
 * on the main thread. Which cars are in range is the host's part: placeVehicleInRange.
 */
package com.movinblue.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MIBManager {
    private static final long TA_STEP_MS = 300;
    private static final long COMMAND_MS = 500;

    private static MIBManager instance;
    /** The cars in the phone's Bluetooth range, each with one user's key. */
    private static final List<MIBVehicle> IN_RANGE = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MIBListener listener;
    private String keyUserId;
    private boolean taInstalled;
    private boolean scanning;
    private boolean readyReported;
    private boolean commandInProgress;
    private final MIBVehicleTable vehicles = new MIBVehicleTable();

    public interface ServiceDestroyedCallback {
        void onServiceDestroyed();
    }

    public static class Configuration {
        static int commandVehicleMaxRetry;
        static int requestDataVehicleMaxRetry;

        public static void setCommandVehicleMaxRetry(int retries) {
            commandVehicleMaxRetry = retries;
        }

        public static void setRequestDataVehicleMaxRetry(int retries) {
            requestDataVehicleMaxRetry = retries;
        }
    }

    public static synchronized MIBManager getInstance() {
        if (instance == null) {
            instance = new MIBManager();
        }
        return instance;
    }

    /** Starts a service session for the listener; a session already running ends first. */
    public void init(MIBListener listener, Context context, String affiliationToken, MIBEnv.MIBEnvironment env,
                     MIBLog.Level level, boolean option1, boolean option2, boolean option3, Object reference,
                     String appName, String option4, String option5) throws MIBException {
        stop();
        this.listener = listener;
        handler.post(() -> listener.onInitLibEnded(null));
    }

    /** Keeps the key user; installs the TA (the user's keys) when asked to or when it is missing. */
    public void initializeUser(String keyUserId, boolean installTa) {
        MIBListener l = listener;
        if (l == null) return;
        installTa |= !taInstalled || !keyUserId.equals(this.keyUserId);
        this.keyUserId = keyUserId;
        handler.post(() -> l.onInitializeUserEnded(keyUserId, null));
        if (!installTa) return;
        taInstalled = false;
        for (int step = 0; step <= 4; step++) {
            final int progression = step * 25;
            handler.postDelayed(() -> l.onTAInstalling(progression), step * TA_STEP_MS);
        }
        handler.postDelayed(() -> {
            taInstalled = true;
            l.onTAInstallationEnded(MIBTa.InstallationStatus.SUCCESS, null);
            l.onTAReady();
            reportVehicles();
        }, 5 * TA_STEP_MS);
    }

    public boolean isTAInstalled() {
        return taInstalled;
    }

    public boolean isBleScanStarted() {
        return scanning;
    }

    public boolean isReadyToSendCommand() {
        return listener != null && scanning && taInstalled && keyUserId != null;
    }

    public void startBleScan() throws MIBException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new MIBException(MIBError.Name.BLE_NOT_ENABLED_ON_DEVICE, "Bluetooth is off");
        }
        MIBListener l = listener;
        if (l == null) return;
        scanning = true;
        handler.post(() -> {
            l.onBleScanStatus(MIBBleManager.MIBBleScanStatus.STARTED, null);
            reportVehicles();
        });
    }

    /** Ends the session (scan, cars seen, commands under way) and calls back; the key user and TA stay. */
    public static void destroyService(ServiceDestroyedCallback callback) {
        getInstance().stop();
        callback.onServiceDestroyed();
    }

    private void stop() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
        scanning = false;
        readyReported = false;
        commandInProgress = false;
        vehicles.clear();
    }

    /** Once commands can be sent: reports the cars in range that the key user holds a key for. */
    private void reportVehicles() {
        if (!isReadyToSendCommand()) return;
        for (MIBVehicle car : IN_RANGE) {
            if (listener != null && car.getMibKey().keyUserId.equals(keyUserId) && !vehicles.contains(car)) {
                vehicles.add(car);
                listener.onVehicleAdded(car, vehicles);
            }
        }
        if (listener != null && !readyReported) {
            readyReported = true;
            listener.onReadyToSendCommand();
        }
    }

    /** The car takes the command after a moment; with its ignition on it refuses to lock. */
    void sendCommand(MIBVehicle car, MIBCommand.ActionType type) {
        MIBListener l = listener;
        if (l == null || !vehicles.contains(car)) return;
        if (commandInProgress) {
            handler.post(() -> l.onCommandProcessed(car, type, MIBCommand.CommandStatus.FAILED,
                    new MIBException(MIBError.Name.CMD_ALREADY_PROCESSING, "A command is under way")));
            return;
        }
        commandInProgress = true;
        handler.post(() -> l.onCommandSent(car, type));
        handler.postDelayed(() -> {
            commandInProgress = false;
            if (type == MIBCommand.ActionType.LOCK && car.ignitionState == MIBVehicle.IgnitionState.ON) {
                l.onCommandProcessed(car, type, MIBCommand.CommandStatus.FAILED,
                        new MIBException(MIBError.Name.IGNITION_ON, "The ignition is on"));
                return;
            }
            car.lockState = type == MIBCommand.ActionType.LOCK ? MIBVehicle.LockState.LOCKED : MIBVehicle.LockState.UNLOCKED;
            MIBVehiclePropertyTable changed = new MIBVehiclePropertyTable();
            changed.add("lockState");
            l.onCommandProcessed(car, type, MIBCommand.CommandStatus.OK, null);
            l.onVehicleUpdated(car, changed, vehicles);
        }, COMMAND_MS);
    }

    /**
     * The host's hook, not the SDK's: puts the car with this transceiver id and this user's key in
     * the phone's Bluetooth range, or sets the states of the one already there.
     */
    public static void placeVehicleInRange(String transceiverId, String keyUserId, boolean locked,
                                           boolean ignitionOn, boolean fixedKeyDetected) {
        MIBManager m = getInstance();
        MIBVehicle car = null;
        for (MIBVehicle v : IN_RANGE) {
            if (v.getTransceiverID().equalsIgnoreCase(transceiverId) && v.getMibKey().keyUserId.equals(keyUserId)) car = v;
        }
        if (car == null) {
            car = new MIBVehicle(new MIBKey(transceiverId, keyUserId));
            IN_RANGE.add(car);
        }
        car.lockState = locked ? MIBVehicle.LockState.LOCKED : MIBVehicle.LockState.UNLOCKED;
        car.ignitionState = ignitionOn ? MIBVehicle.IgnitionState.ON : MIBVehicle.IgnitionState.OFF;
        car.fixedKeyState = fixedKeyDetected ? MIBVehicle.FixedKeyState.DETECTED : MIBVehicle.FixedKeyState.NOT_DETECTED;
        final MIBVehicle placed = car;
        m.handler.post(() -> {
            if (m.listener != null && m.vehicles.contains(placed)) {
                MIBVehiclePropertyTable changed = new MIBVehiclePropertyTable();
                changed.add("lockState");
                changed.add("ignitionState");
                changed.add("fixedKeyState");
                m.listener.onVehicleUpdated(placed, changed, m.vehicles);
            }
            m.reportVehicles();
        });
    }
}

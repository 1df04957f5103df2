/*
 * Runs the virtual keys and the cars they open in one long-lived foreground service. Alarms,
 * intents forwarded by the receiver and binder calls are turned into runnables on a single
 * HandlerThread, and that thread makes every change to the repository, the scanner and the car
 * connections. While any key is active, a BLE scan runs on the advertisement manufacturer codes. A
 * matching result creates a CarSession, and a resume or a waiting command makes it connect,
 * discover services and start the profile. Two alarms drive time: one follows key validity, the
 * other restarts the scan and drops cars no longer seen.
 */
package fr.pelderio.sop.vk.internal;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import fr.pelderio.sop.vk.VirtualKey;
import fr.pelderio.sop.vk.VirtualKeyManager;
import fr.pelderio.sop.vk.VirtualKeyNotificationFactory;
import fr.pelderio.sop.vk.internal.ble.BleAdapter;
import fr.pelderio.sop.vk.internal.ble.BleRecovery;
import fr.pelderio.sop.vk.internal.ble.BleUtils;
import fr.pelderio.sop.vk.internal.ble.VksGattService;
import fr.pelderio.sop.vk.internal.ble.VksProfile;
import fr.pelderio.sop.vk.internal.database.VirtualKeyDao;
import fr.pelderio.sop.vk.internal.database.VirtualKeyDb;
import fr.pelderio.sop.vk.internal.kamereon.VkLog;
import fr.pelderio.sop.vk.internal.security.SecureStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The virtual key core, started in the foreground and bound by {@link VirtualKeyServiceConnection}.
 * It keeps the keys in a {@link VirtualKeyRepository} backed by {@link VirtualKeyDb}, scans for the
 * advertisements of their cars, connects to a found car through {@link BleAdapter} and runs
 * {@link VksProfile} on it with the key's {@link VirtualKeySessionSw}. All of this runs on one
 * worker thread; the binder's calls are posted to it, except the getters, which read memory.
 */
public class VirtualKeyService extends Service {
    /**
     * Also names the worker HandlerThread created in onCreate, so the thread shows under this tag
     * in thread dumps.
     */
    private static final String TAG = "VirtualKeyService";

    /**
     * Both carry EXTRA_CAR_ID, and onStartCommand turns them into a posted sendCommand with LOCK
     * or UNLOCK.
     */
    private static final String ACTION_LOCK = "fr.pelderio.sop.vk.ACTION_LOCK";
    private static final String ACTION_UNLOCK = "fr.pelderio.sop.vk.ACTION_UNLOCK";
    // Same actions as the broadcasts VirtualKeyReceiver forwards here.
    private static final String ACTION_REPO_ALARM = "fr.pelderio.sop.vk.ACTION_REPO_ALARM";
    private static final String ACTION_SCAN_ALARM = "fr.pelderio.sop.vk.ACTION_SCAN_ALARM";
    /**
     * Used twice: as the broadcast in the scan PendingIntent on API 26 and later, and as the
     * service action whose intent carries the results under the scanner's own extra key.
     */
    private static final String ACTION_SCAN_RESULT = "fr.pelderio.sop.vk.ACTION_SCAN_RESULT";

    /**
     * The scan alarm restarts the scan, so the periods of the advertisements stay current, and
     * drops the cars that were not seen for OUT_OF_RANGE_DELAY and are not connected.
     */
    private static final long SCAN_ALARM_PERIOD = 30000;
    /**
     * Compared against elapsedRealtime differences, and checked only when the scan alarm fires.
     * For example, a car last seen at 100000 ms and checked at 170000 ms gives 70000 > 60000 and
     * is dropped unless connected. With a 30 s alarm, a car can linger roughly 60 to 90 s after
     * its last sighting.
     */
    private static final long OUT_OF_RANGE_DELAY = 60000;

    /**
     * Car events, called on the service's worker thread.
     */
    public interface CarEventListener {
        /**
         * Called once per sighting streak, when onScanResult first creates a CarSession for the
         * car.
         */
        void onCarInProximity(String carId, String carName, int flags);

        /**
         * True comes from onEnterStartArea, false from onExitStartArea; both pass the active key's
         * name.
         */
        void onCarInShortRange(String carId, String carName, boolean inShortRange);

        /**
         * Called from onCarLost after the session is closed, either when the car is dropped for
         * silence or when its last key is removed.
         */
        void onCarOutOfRange(String carId, String carName);

        void onCarProvisioning(String carId, boolean ongoing);

        /**
         * Relayed from the profile once a command has run on the car.
         */
        void onCmdRun(String carId, VirtualKeyInternalCommand vkCommand);

        /**
         * Also called by sendCommand when no CarSession exists for the id, in which case carId may
         * be null.
         */
        void onCmdFail(String carId);

        void onChannelBuilt(String carId);

        /**
         * Receives both provisioning and cloud messages, since onMessageReceivedForCloud forwards
         * to the same path.
         */
        void onProvisioningMessage(String carId, String msg);
    }

    /**
     * An explicit intent, so the action-specific factories below only add an action and extras to
     * it.
     */
    public static Intent getIntent(Context context) {
        return new Intent(context, VirtualKeyService.class);
    }

    public static Intent getLockIntent(Context context, String carId) {
        return getIntent(context).setAction(ACTION_LOCK).putExtra(VirtualKeyManager.EXTRA_CAR_ID, carId);
    }

    public static Intent getUnlockIntent(Context context, String carId) {
        return getIntent(context).setAction(ACTION_UNLOCK).putExtra(VirtualKeyManager.EXTRA_CAR_ID, carId);
    }

    public static Intent getRepoAlarmIntent(Context context) {
        return getIntent(context).setAction(ACTION_REPO_ALARM);
    }

    public static Intent getScanAlarmIntent(Context context) {
        return getIntent(context).setAction(ACTION_SCAN_ALARM);
    }

    /**
     * The list is stored under BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, the key onStartCommand
     * reads back before posting each result.
     */
    public static Intent getScanResultIntent(Context context, ArrayList<ScanResult> scanResults) {
        return getIntent(context).setAction(ACTION_SCAN_RESULT)
                .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, scanResults);
    }

    /**
     * False when the system gives no LocationManager; otherwise reports whether the GPS provider
     * is enabled.
     */
    public static boolean isGPSEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private final LocalBinder mBinder = new LocalBinder();
    private final VirtualKeyRepository<CarSession> mRepository = new VirtualKeyRepository<>();
    /**
     * Copy-on-write lets clients add and remove listeners from any thread while the worker
     * iterates the list to deliver events.
     */
    private final CopyOnWriteArrayList<VirtualKeyManager.RepositoryEventListener> mRepositoryListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<CarEventListener> mCarEventListeners = new CopyOnWriteArrayList<>();
    /**
     * A concurrent set because resume and pause change it on the caller's thread, while
     * onScanResult and onDisconnected read it on the worker.
     */
    private final Set<String> mResumedCars = ConcurrentHashMap.newKeySet();

    private HandlerThread mThread;
    private Handler mHandler;
    private VirtualKeyNotificationFactory mNotificationFactory;
    private NotificationManager mNotificationManager;
    private VirtualKeyDao mDao;
    private SecureStore mSecureStore;
    /**
     * Read and written only on the worker; scanForce sets it and updateScan turns it into the scan
     * mode.
     */
    private boolean mScanForced = false;
    /**
     * Tells stopScan whether a scan was started; it is reset on every stop, even when Bluetooth is
     * off and nothing could be stopped.
     */
    private boolean mScanning = false;

    /**
     * Handed to the repository by initializePersistentStorage. Its methods read mDao and
     * mSecureStore, which the worker sets just before that call, so the repository must not use it
     * earlier.
     */
    private final VirtualKeyRepository.VkSessionFactory mSessionFactory = new VirtualKeyRepository.VkSessionFactory() {
        @Override
        public VirtualKeySession loadOrCreate(VirtualKey vk) {
            return VirtualKeySessionSw.loadOrCreate(vk, mDao, mSecureStore);
        }

        @Override
        public void removeCarBond(String carBtAddr) {
            // Does nothing on devices without a Bluetooth adapter.
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null) {
                BleAdapter.removeBond(adapter, carBtAddr);
            }
        }

        @Override
        public void delete(VirtualKey vk) {
            VirtualKeySessionSw.delete(vk, mDao, mSecureStore);
        }
    };

    /**
     * Below API 26 scan results come to this callback instead of the receiver.
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        // The scanner calls this off the worker, so each result is posted; the repository and
        // sessions are then only touched on the worker.
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    VirtualKeyService.this.onScanResult(result);
                }
            });
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before anything else so a failure later in startup can still leave a report.
        VirtualKeyCrashHandler.register(this);
        // A crash report left by an earlier run is sent with the logs of the first key.
        if (VirtualKeyCrashHandler.hasCrashReport(this)) {
            VkLog.addPendingLog("SpCrash", TextUtils.join("\n", VirtualKeyCrashHandler.getCrashReport(this)));
        }
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationFactory = VirtualKeyNotificationFactory.getInstance(this);
        mThread = new HandlerThread(TAG);
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        // The secure store and database are opened on the worker, not the main thread. Because
        // this runnable is queued first and the Handler runs in order, every runnable posted later
        // by onStartCommand or the binder sees an initialized repository.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mSecureStore = SecureStore.getInstance(VirtualKeyService.this);
                mDao = VirtualKeyDb.getInstance(VirtualKeyService.this).virtualKeyDao();
                mRepository.initializePersistentStorage(mDao, mSessionFactory);
                List<VirtualKey> keys = mRepository.getAllActiveVirtualKeys();
                // With no active key the pending logs stay queued; addVirtualKey flushes them with
                // the next key that is really added.
                if (!keys.isEmpty()) {
                    VkLog.flushPendingLogs(keys.get(0));
                }
                // Applies expirations and activations due since the last run, and arms both alarms
                // and the scan.
                updateRepository();
            }
        });
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Every start may come from startForegroundService, which asks for startForeground.
        Pair<Notification, Integer> notification = mNotificationFactory.getGenericNotification();
        // Called on every start, not only the first one, so any start made with
        // startForegroundService meets its foreground requirement.
        startForeground(notification.second, notification.first);

        // A START_STICKY restart delivers a null intent, which matches no action and only
        // refreshes the foreground notification.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_LOCK.equals(action) || ACTION_UNLOCK.equals(action)) {
            // The extra may be missing; sendCommand then finds no session for a null id and
            // reports onCmdFail(null).
            final String carId = intent.getStringExtra(VirtualKeyManager.EXTRA_CAR_ID);
            final VirtualKeyInternalCommand command = ACTION_LOCK.equals(action) ? VirtualKeyInternalCommand.LOCK : VirtualKeyInternalCommand.UNLOCK;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    sendCommand(carId, command);
                }
            });
        } else if (ACTION_REPO_ALARM.equals(action)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateRepository();
                }
            });
        } else if (ACTION_SCAN_ALARM.equals(action)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    dropCarsOutOfRange();
                    updateScan();
                }
            });
        } else if (ACTION_SCAN_RESULT.equals(action)) {
            // The list is unpacked on the calling thread, and only its results are handed to the
            // worker; a missing list posts nothing.
            final ArrayList<ScanResult> results = intent.getParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT);
            if (results != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (ScanResult result : results) {
                            onScanResult(result);
                        }
                    }
                });
            }
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Cleanup is posted behind work already queued, so sessions close and the scan stops on
        // the thread that owns them. quitSafely ends the looper after the messages already due;
        // super.onDestroy returns before this runnable runs.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CarSession car : mRepository.iterateOverAllCarSessions()) {
                    if (car != null) {
                        car.close();
                    }
                }
                stopScan();
                mThread.quitSafely();
            }
        });
        super.onDestroy();
    }

    /**
     * Expired keys are removed, keys whose nbf has come are activated, then the alarm is set for
     * the next change and the scan follows the keys left.
     */
    private void updateRepository() {
        VirtualKey vk;
        // Removes expired keys one at a time until none is left. Each one may close its car
        // through removeVirtualKey and is announced with its id and expiration.
        while ((vk = mRepository.getFirstExpiredVirtualKey()) != null) {
            removeVirtualKey(vk);
            sendBroadcast(new Intent(VirtualKeyManager.ACTION_VIRTUALKEY_EXPIRATION).setPackage(getPackageName())
                    .putExtra(VirtualKeyManager.EXTRA_VIRTUAL_KEY_ID, vk.getId())
                    .putExtra(VirtualKeyManager.EXTRA_VIRTUAL_EXPIRATION_DATE, vk.getExp()));
        }
        // Keys whose not-before time has passed are added one by one until the repository reports
        // none.
        while ((vk = mRepository.getFirstNewValidVirtualKey()) != null) {
            mRepository.add(vk);
        }
        // The repository gives seconds and a negative value for nothing scheduled, while the alarm
        // takes milliseconds on the wall clock. For example, 1000 s becomes 1000000 ms, and -1
        // cancels the repository alarm.
        final long nextUpdate = mRepository.getNextUpdateTime();
        setAlarm(ACTION_REPO_ALARM, nextUpdate < 0 ? -1 : nextUpdate * 1000);
        updateScan();
    }

    private void addVirtualKey(VirtualKey vk) {
        // Checked before add, so listeners hear only of keys that are new and that the repository
        // actually kept.
        final boolean known = mRepository.getVirtualKey(vk.getId()) != null;
        mRepository.add(vk);
        if (!known && mRepository.getVirtualKey(vk.getId()) != null) {
            for (VirtualKeyManager.RepositoryEventListener listener : mRepositoryListeners) {
                listener.onVirtualKeyAdded(vk);
            }
            VkLog.flushPendingLogs(vk);
            // A newer key for a connected car is sent to it at once.
            final CarSession car = mRepository.getCarSession(vk);
            // Only a car with a running profile gets the refresh, and it gets the first refresh
            // session listed for that car.
            final List<VirtualKeySession> refresh = mRepository.getRefreshVirtualKeySession(vk.getCarId());
            if (car != null && car.profile != null && !refresh.isEmpty()) {
                car.profile.refreshToken(refresh.get(0));
            }
        }
        // Runs even for a known or rejected key, so alarms and the scan always match the
        // repository afterwards.
        updateRepository();
    }

    private void removeVirtualKey(VirtualKey vk) {
        // Read before remove because removing the key can drop the car's session from the
        // repository.
        final CarSession car = mRepository.getCarSession(vk);
        mRepository.remove(vk);
        // The car goes with its last key.
        if (car != null && mRepository.getActiveVirtualKeySession(vk.getCarId()) == null) {
            onCarLost(car, vk);
        }
        for (VirtualKeyManager.RepositoryEventListener listener : mRepositoryListeners) {
            listener.onVirtualKeyRemoved(vk);
        }
    }

    private void sendCommand(String carId, VirtualKeyInternalCommand command) {
        // Three outcomes follow: no session reports failure, a running profile sends at once, and
        // otherwise the command is stored and a connection started. A second command before the
        // profile starts replaces the first.
        final CarSession car = carId != null ? mRepository.getCarSession(carId) : null;
        if (car == null) {
            for (CarEventListener listener : mCarEventListeners) {
                listener.onCmdFail(carId);
            }
        } else if (car.profile != null) {
            car.profile.sendSecureCommand(command);
        } else {
            // Sent once the profile runs on the connection.
            car.pendingCommand = command;
            car.connect();
        }
    }

    /**
     * A scan result whose manufacturer data is the advertisement of a key's car makes the car
     * found; it is connected when a keyfob resumed it or a command waits for it.
     */
    private void onScanResult(ScanResult result) {
        // Only manufacturer data of exactly BLE_VKS_ADVERTISEMENT_MANUF_SIZE bytes is matched
        // against the keys; any other size is ignored.
        final byte[] advertisement = BleUtils.getFirstAvailableManufacturerData(result, VksGattService.BLE_VKS_ADVERTISEMENT_MANUF_CODES);
        if (advertisement.length != VksGattService.BLE_VKS_ADVERTISEMENT_MANUF_SIZE) {
            return;
        }
        // Matches the advertisement against the keys' expected advertisements for the update
        // periods; null means no key here owns this car.
        final VirtualKey vk = mRepository.findInstance(advertisement, VksGattService.getAdvertisementUpdatePeriods());
        if (vk == null) {
            return;
        }
        CarSession car = mRepository.getCarSession(vk);
        // The first matching result creates the session and announces proximity through listeners,
        // broadcast and notification. Later results only refresh the device and the time.
        if (car == null) {
            car = new CarSession(vk.getCarId());
            mRepository.setCarSession(vk, car);
            for (CarEventListener listener : mCarEventListeners) {
                listener.onCarInProximity(vk.getCarId(), vk.getName(), vk.getFlags());
            }
            broadcastCarEvent(VirtualKeyManager.ACTION_CAR_IN_PROXIMITY, vk);
            notifyCar(car, vk, VirtualKeyNotificationFactory.STATE_IN_PROXIMITY);
        }
        car.device = result.getDevice();
        // Uses elapsedRealtime, the same clock dropCarsOutOfRange subtracts from, so wall-clock
        // changes do not affect range checks.
        car.lastSeen = SystemClock.elapsedRealtime();
        if (mResumedCars.contains(car.carId) || car.pendingCommand != null) {
            // connect does nothing while the car is connecting or connected, so repeated results
            // do not stack connections.
            car.connect();
        }
    }

    private void dropCarsOutOfRange() {
        final long now = SystemClock.elapsedRealtime();
        for (String carId : mRepository.iterateOverAllActiveCar()) {
            final CarSession car = mRepository.getCarSession(carId);
            // A car that is connected or connecting is never dropped, however long since its last
            // advertisement.
            if (car != null && !car.isConnected() && now - car.lastSeen > OUT_OF_RANGE_DELAY) {
                // The session is detached before onCarLost, so getAccessibleCar and the getters
                // stop seeing the car.
                mRepository.setCarSession(carId, null);
                onCarLost(car, mRepository.getActiveVirtualKey(carId));
            }
        }
    }

    private void onCarLost(CarSession car, VirtualKey vk) {
        // Closes the profile and adapter first, then tells listeners and broadcasts, and finally
        // removes the car's notification if one was shown.
        car.close();
        for (CarEventListener listener : mCarEventListeners) {
            listener.onCarOutOfRange(car.carId, vk.getName());
        }
        broadcastCarEvent(VirtualKeyManager.ACTION_CAR_NOT_IN_RANGE, vk);
        if (car.notificationId != null) {
            mNotificationManager.cancel(car.notificationId);
        }
    }

    private void broadcastCarEvent(String action, VirtualKey vk) {
        sendBroadcast(new Intent(action).setPackage(getPackageName())
                .putExtra(VirtualKeyManager.EXTRA_CAR_ID, vk.getCarId())
                .putExtra(VirtualKeyManager.EXTRA_CAR_NAME, vk.getName())
                .putExtra(VirtualKeyManager.EXTRA_VIRTUAL_KEY_ID, vk.getId())
                .putExtra(VirtualKeyManager.EXTRA_CAR_REMOTE_PARKING, VirtualKeyManager.REMOTE_PARKING_NON_SUPPORTED));
    }

    private void notifyCar(CarSession car, VirtualKey vk, int state) {
        final Pair<Notification, Integer> notification = mNotificationFactory.getCarNotification(car.carId, vk.getName(), state);
        // A null notification shows nothing and leaves notificationId at any earlier value, which
        // onCarLost still cancels.
        if (notification != null) {
            car.notificationId = notification.second;
            mNotificationManager.notify(notification.second, notification.first);
        }
    }

    /**
     * Scans while there are active keys, for the manufacturer codes of the advertisements; a
     * keyfob on screen asks for low latency.
     */
    private void updateScan() {
        // The scan always restarts, so a change of mode or of keys takes effect and the scan alarm
        // is rearmed.
        stopScan();
        final BluetoothLeScanner scanner = getScanner();
        // With Bluetooth off or absent, or no active car, the scan alarm is cancelled. A later
        // updateRepository, scanForce or scan alarm can start the scan again.
        if (scanner == null || !mRepository.iterateOverAllActiveCar().iterator().hasNext()) {
            setAlarm(ACTION_SCAN_ALARM, -1);
            return;
        }
        final List<ScanFilter> filters = new ArrayList<>();
        // One filter per manufacturer code, so a result passes when it carries data under any of
        // the codes.
        for (int code : VksGattService.BLE_VKS_ADVERTISEMENT_MANUF_CODES) {
            filters.add(new ScanFilter.Builder().setManufacturerData(code, new byte[0]).build());
        }
        final ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(mScanForced ? ScanSettings.SCAN_MODE_LOW_LATENCY : ScanSettings.SCAN_MODE_LOW_POWER)
                .build();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On API 26 and later, results arrive as broadcasts through VirtualKeyReceiver and
                // the call returns a status code. A registration failure triggers BleRecovery.
                if (scanner.startScan(filters, settings, getScanPendingIntent()) == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                    BleRecovery.recover(this);
                }
            } else {
                scanner.startScan(filters, settings, mScanCallback);
            }
            mScanning = true;
        } catch (SecurityException e) {
            Log.e(TAG, "Cannot scan: " + e);
        }
        // The scan alarm uses the wall clock, the RTC_WAKEUP base in setAlarm, and is set 30 s
        // ahead on every successful or failed start.
        setAlarm(ACTION_SCAN_ALARM, System.currentTimeMillis() + SCAN_ALARM_PERIOD);
    }

    private void stopScan() {
        final BluetoothLeScanner scanner = getScanner();
        // Stopping uses the same PendingIntent or callback the scan was started with, so the
        // scanner can identify the scan.
        if (mScanning && scanner != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    scanner.stopScan(getScanPendingIntent());
                } else {
                    scanner.stopScan(mScanCallback);
                }
            } catch (SecurityException e) {
                Log.e(TAG, "Cannot stop scan: " + e);
            }
        }
        mScanning = false;
    }

    private static BluetoothLeScanner getScanner() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Null when the device has no Bluetooth adapter or it is turned off; callers then skip
        // scanning.
        return adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
    }

    /**
     * Mutable: the system adds the scan results to it.
     */
    private PendingIntent getScanPendingIntent() {
        // Request code 0 and the same intent on every call give an equal PendingIntent, which
        // stopScan relies on to match the one given to startScan.
        return PendingIntent.getBroadcast(this, 0, VirtualKeyReceiver.getIntent(this, ACTION_SCAN_RESULT),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * A negative time cancels the alarm.
     */
    private void setAlarm(String action, long timeMillis) {
        final AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The PendingIntent differs by action, so each action keeps a single alarm and setting it
        // again replaces the previous time.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, VirtualKeyReceiver.getIntent(this, action),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (timeMillis < 0) {
            alarmManager.cancel(pendingIntent);
        } else {
            // set lets the system defer delivery, so both alarms fire at or after the requested
            // time, not exactly at it.
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeMillis, pendingIntent);
        }
    }

    /**
     * One found car: its connection, the profile run on it, and its state. Its BLE and profile
     * events come on the worker thread.
     */
    private class CarSession extends BleAdapter.Listener.Helper implements VksProfile.Listener {
        final String carId;
        /**
         * The volatile fields are also read from binder threads, through the getters and scan
         * bookkeeping; the fields below them are only used on the worker.
         */
        volatile BluetoothDevice device;
        volatile long lastSeen;
        volatile boolean provisioning = false;
        volatile boolean inStartArea = false;
        BleAdapter adapter;
        VksProfile profile;
        VirtualKeyInternalCommand pendingCommand;
        Integer notificationId;
        /**
         * Covers the gap between connect and onConnected, so a second connect in that window is
         * ignored and the car is not dropped.
         */
        private boolean mConnecting = false;

        CarSession(String carId) {
            this.carId = carId;
        }

        boolean isConnected() {
            // Counts a connection in progress as connected; the adapter itself answers once the
            // link is up.
            return mConnecting || (adapter != null && adapter.isConnected());
        }

        void connect() {
            // Without a device from a scan result there is nothing to connect to; the next
            // matching result retries when a resume or command waits.
            if (isConnected() || device == null) {
                return;
            }
            // The adapter is created once per session and kept across disconnects, so reconnects
            // reuse it until close.
            if (adapter == null) {
                adapter = new BleAdapter(VirtualKeyService.this);
                adapter.registerListener(this);
            }
            mConnecting = true;
            adapter.connect(device, true);
        }

        void disconnect() {
            if (adapter != null) {
                // Keeps the adapter; onDisconnected then closes the profile and, since a paused
                // car is no longer resumed, does not reconnect.
                adapter.disconnect();
            }
        }

        void close() {
            // The profile is closed before the adapter it runs on. After close, the adapter null
            // checks make already queued callbacks do nothing.
            if (profile != null) {
                profile.close();
                profile = null;
            }
            if (adapter != null) {
                adapter.unregisterListener(this);
                adapter.close();
                adapter = null;
            }
            mConnecting = false;
        }

        private void post(Runnable runnable) {
            // BLE callbacks may arrive on other threads, so each one is posted to keep session
            // state on the worker.
            mHandler.post(runnable);
        }

        @Override
        public void onConnected() {
            post(new Runnable() {
                @Override
                public void run() {
                    // Connecting ends here; service discovery then leads to startProfile.
                    mConnecting = false;
                    if (adapter != null) {
                        adapter.discoverServices();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    startProfile();
                }
            });
        }

        @Override
        public void onDisconnected() {
            post(new Runnable() {
                @Override
                public void run() {
                    mConnecting = false;
                    if (profile != null) {
                        profile.close();
                        profile = null;
                    }
                    // Start-area state is reset silently, without a listener call or broadcast.
                    inStartArea = false;
                    // Only a car the user has resumed reconnects on its own; others wait for a
                    // command or a resume.
                    if (adapter != null && mResumedCars.contains(carId)) {
                        adapter.reconnect();
                    }
                }
            });
        }

        private void startProfile() {
            // Guards against a duplicate discovery callback starting a second profile on the same
            // link.
            if (adapter == null || profile != null) {
                return;
            }
            BluetoothGattService service = null;
            final List<BluetoothGattService> services = adapter.getServices();
            if (services != null) {
                // When several services carry the virtual key UUID, the last one listed is kept.
                for (BluetoothGattService candidate : services) {
                    if (VksGattService.UUID_SERVICE.equals(candidate.getUuid())) {
                        service = candidate;
                    }
                }
            }
            // The profile runs with the car's active key; with no active key or no matching
            // service, the car is disconnected.
            final VirtualKeySession session = mRepository.getActiveVirtualKeySession(carId);
            if (service == null || session == null) {
                Log.e(TAG, "No virtual key service on " + carId);
                adapter.disconnect();
                return;
            }
            // The profile gets the worker's looper, so its own events arrive on the same thread as
            // everything else. A null profile keeps the pending command for a later start.
            profile = VksProfile.newInstance(adapter, session, service, mThread.getLooper(), this);
            if (profile != null && pendingCommand != null) {
                profile.sendSecureCommand(pendingCommand);
                pendingCommand = null;
            }
        }

        @Override
        public void onProvisioning(VirtualKeySession vkSession, boolean isProvisioning) {
            // Stored for isProvisioning, which binder clients call off the worker.
            provisioning = isProvisioning;
            for (CarEventListener listener : mCarEventListeners) {
                listener.onCarProvisioning(carId, isProvisioning);
            }
        }

        @Override
        public void onChannelBuilt() {
            for (CarEventListener listener : mCarEventListeners) {
                listener.onChannelBuilt(carId);
            }
        }

        @Override
        public void onCmdFailed() {
            for (CarEventListener listener : mCarEventListeners) {
                listener.onCmdFail(carId);
            }
        }

        @Override
        public void onCmdRun(VirtualKeyInternalCommand vkCmd) {
            for (CarEventListener listener : mCarEventListeners) {
                listener.onCmdRun(carId, vkCmd);
            }
        }

        @Override
        public void onEnterStartArea() {
            onStartArea(true, VirtualKeyManager.ACTION_DEVICE_ENTER_START_AREA, VirtualKeyNotificationFactory.STATE_IN_START_ENGINE_AREA);
        }

        @Override
        public void onExitStartArea() {
            onStartArea(false, VirtualKeyManager.ACTION_DEVICE_LEAVE_START_AREA, VirtualKeyNotificationFactory.STATE_IN_PROXIMITY);
        }

        private void onStartArea(boolean inside, String action, int notificationState) {
            // The active key supplies the name for listeners, the broadcast and the notification
            // of the new state.
            final VirtualKey vk = mRepository.getActiveVirtualKey(carId);
            inStartArea = inside;
            for (CarEventListener listener : mCarEventListeners) {
                listener.onCarInShortRange(carId, vk.getName(), inside);
            }
            broadcastCarEvent(action, vk);
            notifyCar(this, vk, notificationState);
        }

        @Override
        public void onMessageReceivedForCloud(String token) {
            // Cloud messages go through the same listener method as provisioning messages.
            onMessageReceivedForProv(token);
        }

        @Override
        public void onMessageReceivedForProv(String token) {
            for (CarEventListener listener : mCarEventListeners) {
                listener.onProvisioningMessage(carId, token);
            }
        }

        @Override
        public void onVirtualKeyRefresh(VirtualKeySession newVirtualKeySession) {
            // Read before the switch, because after it the active key is the new one. Listeners
            // hear of the old key's removal only when the switch succeeded.
            final VirtualKey old = mRepository.getActiveVirtualKey(carId);
            if (mRepository.switchToRefreshVirtualKey(newVirtualKeySession)) {
                for (VirtualKeyManager.RepositoryEventListener listener : mRepositoryListeners) {
                    listener.onVirtualKeyRemoved(old);
                }
            }
        }
    }

    /**
     * The service's calls for its clients in this process.
     */
    public class LocalBinder extends Binder {
        private void post(Runnable runnable) {
            mHandler.post(runnable);
        }

        /**
         * Posted, so the listener is added and the replay of all keys, active or not, runs in one
         * worker step. No repository event can fall between them. With fetchVKs false, only later
         * events reach the listener.
         */
        public void addRepositoryListener(final VirtualKeyManager.RepositoryEventListener listener, final boolean fetchVKs) {
            post(new Runnable() {
                @Override
                public void run() {
                    mRepositoryListeners.add(listener);
                    if (fetchVKs) {
                        for (VirtualKey vk : mRepository.getAllVirtualKeys()) {
                            listener.onVirtualKeyAdded(vk);
                        }
                        listener.onFetchAllVirtualKeyDone();
                    }
                }
            });
        }

        /**
         * Not posted: the listener leaves the list at once on the caller's thread, and the
         * copy-on-write list lets the worker keep iterating.
         */
        public void removeRepositoryListener(VirtualKeyManager.RepositoryEventListener listener) {
            mRepositoryListeners.remove(listener);
        }

        public void addVirtualKey(final VirtualKey vk) {
            post(new Runnable() {
                @Override
                public void run() {
                    VirtualKeyService.this.addVirtualKey(vk);
                }
            });
        }

        public void removeVirtualKey(final long vkId) {
            post(new Runnable() {
                @Override
                public void run() {
                    // An unknown id is ignored, and then no alarm or scan update follows.
                    final VirtualKey vk = mRepository.getVirtualKey(vkId);
                    if (vk != null) {
                        VirtualKeyService.this.removeVirtualKey(vk);
                        updateRepository();
                    }
                }
            });
        }

        public void removeAllVirtualKeyWithRightId(final String rightId) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Each key of the right is removed in turn, possibly closing its car; alarms
                    // and scan are updated once after the loop.
                    for (VirtualKey vk : mRepository.getAllVirtualKeyForRightId(rightId)) {
                        VirtualKeyService.this.removeVirtualKey(vk);
                    }
                    updateRepository();
                }
            });
        }

        public boolean isProvisioning(String carId) {
            // These getters run on the caller's thread and read the repository and volatile
            // session fields directly, not through the worker.
            final CarSession car = mRepository.getCarSession(carId);
            return car != null && car.provisioning;
        }

        public boolean isInStartArea(String carId) {
            final CarSession car = mRepository.getCarSession(carId);
            return car != null && car.inStartArea;
        }

        public String getName(String carId) {
            final VirtualKey vk = mRepository.getActiveVirtualKey(carId);
            // Unknown or inactive cars give an empty name and zero flags.
            return vk != null ? vk.getName() : "";
        }

        public int getFlags(String carId) {
            final VirtualKey vk = mRepository.getActiveVirtualKey(carId);
            return vk != null ? vk.getFlags() : 0;
        }

        /**
         * Lists the active cars that have a session, that is, cars found by a scan and not yet
         * dropped or lost.
         */
        public List<String> getAccessibleCar() {
            final List<String> cars = new ArrayList<>();
            for (String carId : mRepository.iterateOverAllActiveCar()) {
                if (mRepository.getCarSession(carId) != null) {
                    cars.add(carId);
                }
            }
            return cars;
        }

        /**
         * A resumed car is connected while it is found; pausing drops the connection.
         */
        public void resume(final String carId) {
            // Added at once, so a scan result already queued on the worker connects the car. If no
            // session exists yet, the next matching scan result makes the connection.
            mResumedCars.add(carId);
            post(new Runnable() {
                @Override
                public void run() {
                    final CarSession car = mRepository.getCarSession(carId);
                    if (car != null) {
                        car.connect();
                    }
                }
            });
        }

        public void pause(final String carId) {
            // Removed before the disconnect is posted, so onDisconnected sees the car as paused
            // and does not reconnect.
            mResumedCars.remove(carId);
            post(new Runnable() {
                @Override
                public void run() {
                    final CarSession car = mRepository.getCarSession(carId);
                    if (car != null) {
                        car.disconnect();
                    }
                }
            });
        }

        /**
         * Takes the same path as ACTION_LOCK and ACTION_UNLOCK intents, on the worker.
         */
        public void sendCommand(final String carId, final VirtualKeyInternalCommand command) {
            post(new Runnable() {
                @Override
                public void run() {
                    VirtualKeyService.this.sendCommand(carId, command);
                }
            });
        }

        public void scanForce(final boolean force) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Low latency while forced, low power otherwise; updateScan restarts the scan
                    // so the mode applies at once.
                    mScanForced = force;
                    updateScan();
                }
            });
        }

        public void addCarEventListener(CarEventListener listener) {
            // Not posted, so the listener can receive events already running on the worker.
            mCarEventListeners.add(listener);
        }

        public void removeCarEventListener(CarEventListener listener) {
            mCarEventListeners.remove(listener);
        }
    }
}

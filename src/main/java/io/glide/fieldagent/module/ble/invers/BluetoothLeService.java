/*
 * Bound service that holds one GATT connection to a vehicle and reports each event as a broadcast
 * limited to this app's package. Calls need this order: initialize, connect with the session key
 * and token, wait for service discovery, then initializeIndications and startAuthentication.
 * Signed commands also need a challenge indication to have arrived first. The descriptor chain and
 * the token upload each issue their next write from the previous write's callback, so only one
 * GATT operation is outstanding at a time. The callbacks share the challenge, the keys and the
 * remaining token chunks with the public methods.
 */
package io.glide.fieldagent.module.ble.invers;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import io.glide.fieldagent.util.Log;

import java.util.List;
import java.util.UUID;

public class BluetoothLeService extends Service {

    private final static String TAG = BluetoothLeService.class.getSimpleName();

    public final static String ACTION_GATT_CONNECTED = "io.glide.fieldagent.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "io.glide.fieldagent.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "io.glide.fieldagent.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_INIT_READY = "io.glide.fieldagent.ACTION_INIT_READY";
    public final static String ACTION_STATUS_1_AVAILABLE = "io.glide.fieldagent.ACTION_STATUS_1_AVAILABLE";
    public final static String ACTION_DEBUG_AVAILABLE = "io.glide.fieldagent.ACTION_DEBUG_AVAILABLE";
    private final static String ACTION_COMMAND_SUCCESS = "io.glide.fieldagent.ACTION_COMMAND_SUCCESS";
    private final static String ACTION_COMMAND_FAILURE = "io.glide.fieldagent.ACTION_COMMAND_FAILURE";
    private final static String ACTION_GPS_AVAILABLE = "io.glide.fieldagent.ACTION_GPS_AVAILABLE";
    private final static String ACTION_CARD_MONITORING_AVAILABLE = "io.glide.fieldagent.ACTION_CARD_MONITORING_AVAILABLE";
    private final static String ACTION_DRIVING_INFORMATION_AVAILABLE = "io.glide.fieldagent.ACTION_DRIVING_INFORMATION_AVAILABLE";
    private final static String ACTION_INDICATIONS_INITIALIZED = "io.glide.fieldagent.ACTION_INDICATIONS_INITIALIZED";

    public final static String EXTRA_DATA = "io.glide.fieldagent.EXTRA_DATA";

    /**
     * This binder is returned to every client from onBind, so callers in the same process can
     * reach the service instance directly.
     */
    private final IBinder mBinder = new LocalBinder();

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;

    /**
     * Holds the latest value indicated on the command-challenge characteristic; each new
     * indication overwrites it, and writeCommand signs with it. It stays null until the first one
     * arrives.
     */
    private byte[] commandChallenge;

    /**
     * Base64 strings stored by connect: the key signs commands, and the token is uploaded by
     * startAuthentication.
     */
    private String sessionKey;
    private String token;

    /**
     * Token chunks still to be written, taken from the front, one per successful write.
     */
    private List<byte[]> mDividedTokenList;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * Starts the descriptor chain at the command-challenge characteristic. onDescriptorWrite then
     * walks the remaining five and broadcasts ACTION_INDICATIONS_INITIALIZED after the GPS one.
     */
    public void initializeIndications() {
        setCharacteristicNotification(BleConstants.UUID_COMMAND_CHALLENGE, true);
    }

    private void onIndicationsInitialized() {
        Intent intent = new Intent();
        intent.setAction(ACTION_INDICATIONS_INITIALIZED);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * A 40-byte decoded token becomes three writes of 20, 20 and 6 bytes; the third success
     * callback finds the list empty and broadcasts ACTION_INIT_READY. This needs connect to have
     * stored the token.
     */
    public void startAuthentication() {
        this.mDividedTokenList = BleTools.divideArray(BleTools.decodeBase64(this.token));
        writeNextPartToken();
    }

    private void onServiceDiscoveryReady() {
        Intent intent = new Intent();
        intent.setAction(ACTION_GATT_SERVICES_DISCOVERED);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    // when last part is written, action is broadcast
    private void writeNextPartToken() {
        if (mDividedTokenList.isEmpty()) {
            broadcastUpdate(ACTION_INIT_READY);
            return;
        }

        byte[] nextToken = mDividedTokenList.remove(0);
        writeValue(BleConstants.UUID_AUTHORIZE_PHONE, nextToken);
    }

    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    public void writeValue(UUID characteristicId, byte[] data) {
        // Both checks log and return quietly. The adapter is set only by initialize, and
        // disconnect nulls the GATT handle, so writes made before initialize or after disconnect
        // are skipped.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // Writable characteristics live in the car control service, while indications are set up
        // in the car information service.
        BluetoothGattService mGlideService = mBluetoothGatt.getService(BleConstants.UUID_CAR_CONTROL_SERVICE);
        BluetoothGattCharacteristic characteristic = mGlideService.getCharacteristic(characteristicId);
        characteristic.setValue(data);

        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    public void writeCommand(byte[] command) {
        // Needs an open GATT connection and a received challenge. The outcome arrives later from
        // onCharacteristicWrite as ACTION_COMMAND_SUCCESS or ACTION_COMMAND_FAILURE.
        byte[] safeCommand = BleTools.generateSafeCommand(command, commandChallenge, BleTools.decodeBase64(sessionKey));

        BluetoothGattService mGlideService = mBluetoothGatt.getService(BleConstants.UUID_CAR_CONTROL_SERVICE);
        BluetoothGattCharacteristic wCharacteristic = mGlideService.getCharacteristic(BleConstants.UUID_COMMAND_PHONE);
        wCharacteristic.setValue(safeCommand);
        mBluetoothGatt.writeCharacteristic(wCharacteristic);
    }

    public void setCharacteristicNotification(UUID characteristicId, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        try {
            BluetoothGattService mCarInformationService = mBluetoothGatt.getService(BleConstants.UUID_CAR_INFORMATION_SERVICE);
            BluetoothGattCharacteristic characteristic = mCarInformationService.getCharacteristic(characteristicId);
            // Enabling locally only routes incoming values to the callback; the vehicle starts
            // sending once the configuration descriptor below is written.
            mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
            // If the service or characteristic is missing, the attempt ends as a lost connection.
            // A missing descriptor issues no write, so onDescriptorWrite never fires and the
            // indication chain stops here.
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CONFIG_DESCRIPTOR);
            if (descriptor != null) {
                // Enabling requests indications, which the peer must acknowledge, rather than
                // plain notifications; disabling writes the shared off value.
                descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                mBluetoothGatt.writeDescriptor(descriptor);
            }
        } catch (Exception e) {
            broadcastUpdate(ACTION_GATT_DISCONNECTED);
        }
    }

    /**
     * Maps the five data characteristics to their own actions and puts the raw bytes in EXTRA_DATA
     * for receivers to decode.
     */
    private void broadcastUpdate(final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent();
        if (BleConstants.UUID_STATUS_1.equals(characteristic.getUuid())) {
            intent.setAction(ACTION_STATUS_1_AVAILABLE);
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
        } else if (BleConstants.UUID_DRIVING_INFORMATION.equals(characteristic.getUuid())) {
            intent.setAction(ACTION_DRIVING_INFORMATION_AVAILABLE);
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
        } else if (BleConstants.UUID_CARD_MONITORING.equals(characteristic.getUuid())) {
            intent.setAction(ACTION_CARD_MONITORING_AVAILABLE);
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
        } else if (BleConstants.UUID_GPS.equals(characteristic.getUuid())) {
            intent.setAction(ACTION_GPS_AVAILABLE);
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
        } else if (BleConstants.UUID_DEBUG.equals(characteristic.getUuid())) {
            intent.setAction(ACTION_DEBUG_AVAILABLE);
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
        }
        // A characteristic with an unlisted UUID still sends an intent, with no action and no
        // data. Every one stays inside this app, as the vehicle's data must not reach others.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * The manager is fetched once and kept, while the adapter is fetched on every call. Returns
     * false if either is unavailable, and writes stay disabled until this has returned true.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        disconnect();
        return super.onUnbind(intent);
    }

    /**
     * The keys are stored before connecting because the callbacks that follow use them.
     * autoConnect false makes a direct, one-time connection attempt, and its progress arrives
     * through mGattCallback.
     */
    public void connect(BluetoothDevice device, String sessionKey, String token) {
        this.sessionKey = sessionKey;
        this.token = token;
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
    }

    public void disconnect() {
        // Nulling the handle makes later writeValue and setCharacteristicNotification calls return
        // early.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        stopSelf();
        try {
            finalize();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String intentAction;
            // Service discovery starts only after a connected state, and its result arrives in
            // onServicesDiscovered; intermediate states such as connecting are ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = ACTION_GATT_CONNECTED;
                broadcastUpdate(intentAction);
                Log.i(TAG, "Connected to GATT server.");
                Log.i(TAG, "Attempting to start service discovery:" + mBluetoothGatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                intentAction = ACTION_GATT_DISCONNECTED;
                Log.i(TAG, "Disconnected from GATT server.");
                broadcastUpdate(intentAction);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is only logged, so no broadcast follows and the flow goes no
            // further.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onServiceDiscoveryReady();
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Each completed descriptor write enables the next characteristic in turn: command
            // challenge, debug, status 1, driving information, card monitoring, then GPS. GPS
            // completion falls to the else branch, which reports the chain done.
            if (descriptor.getCharacteristic().getUuid().equals(BleConstants.UUID_COMMAND_CHALLENGE)) {
                setCharacteristicNotification(BleConstants.UUID_DEBUG, true);
            } else if (descriptor.getCharacteristic().getUuid().equals(BleConstants.UUID_DEBUG)) {
                setCharacteristicNotification(BleConstants.UUID_STATUS_1, true);
            } else if (descriptor.getCharacteristic().getUuid().equals(BleConstants.UUID_STATUS_1)) {
                setCharacteristicNotification(BleConstants.UUID_DRIVING_INFORMATION, true);
            } else if (descriptor.getCharacteristic().getUuid().equals(BleConstants.UUID_DRIVING_INFORMATION)) {
                setCharacteristicNotification(BleConstants.UUID_CARD_MONITORING, true);
            } else if (descriptor.getCharacteristic().getUuid().equals(BleConstants.UUID_CARD_MONITORING)) {
                setCharacteristicNotification(BleConstants.UUID_GPS, true);
            } else {
                onIndicationsInitialized();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Challenges are kept for signing and not broadcast; every other indicated value goes
            // to broadcastUpdate.
            if (characteristic.getUuid().equals(BleConstants.UUID_COMMAND_CHALLENGE)) {
                commandChallenge = characteristic.getValue();
            } else {
                broadcastUpdate(characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Token parts advance only on a successful write. A refused part ends the attempt as a
            // lost connection, without init ready.
            if (BleConstants.UUID_AUTHORIZE_PHONE.equals(characteristic.getUuid())) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    writeNextPartToken();
                } else {
                    broadcastUpdate(ACTION_GATT_DISCONNECTED);
                }
            } else if (characteristic.getUuid().equals(BleConstants.UUID_COMMAND_PHONE)) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    broadcastUpdate(ACTION_COMMAND_SUCCESS);
                } else {
                    broadcastUpdate(ACTION_COMMAND_FAILURE);
                }
            }
        }
    };

    /**
     * The standard Client Characteristic Configuration Descriptor, through which a peer is told to
     * start or stop indications.
     */
    private final static UUID CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}

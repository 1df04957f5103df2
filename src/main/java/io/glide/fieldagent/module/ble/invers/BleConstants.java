/*
 * Shared constants for talking to a vehicle unit over Bluetooth Low Energy: GATT service and
 * characteristic UUIDs, broadcast action strings with their payload key, intent argument keys, and
 * car-control command bit masks. The one method builds an IntentFilter covering every action
 * defined here plus the adapter state change, so a receiver registered with it gets each update
 * that the constants name.
 */
package io.glide.fieldagent.module.ble.invers;

import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;

import java.util.UUID;

public class BleConstants {

    /**
     * The service UUID and the two UUIDs after it share every segment except the first, so they
     * differ only in its last hex digits. The two after it are resolved as characteristics within
     * this service.
     */
    public static final UUID UUID_CAR_CONTROL_SERVICE = UUID.fromString("869CEF80-B058-11E4-AB27-00025B03E1F4");
    public static final UUID UUID_AUTHORIZE_PHONE = UUID.fromString("869CEF82-B058-11E4-AB27-00025B03E1F4");
    public static final UUID UUID_COMMAND_PHONE = UUID.fromString("869CEF84-B058-11E4-AB27-00025B03E1F4");

    /**
     * Information service; the UUIDs below it reuse the same shared suffix. Only their first
     * segment distinguishes them, so a typo there would silently target another characteristic.
     */
    public static final UUID UUID_CAR_INFORMATION_SERVICE = UUID.fromString("869CEFA0-B058-11E4-AB27-00025B03E1F4");
    public static final UUID UUID_COMMAND_CHALLENGE = UUID.fromString("869CEFA2-B058-11E4-AB27-00025B03E1F4");
    public static final UUID UUID_STATUS_1 = UUID.fromString("869CEFA5-B058-11E4-AB27-00025B03E1F4");
    public static final UUID UUID_DRIVING_INFORMATION = UUID.fromString("869CEFA3-B058-11E4-AB27-00025B03E1F4");
    public static final UUID UUID_CARD_MONITORING = UUID.fromString("869CEFAA-B058-11E4-AB27-00025B03E1F4");
    public static final UUID UUID_GPS = UUID.fromString("869CEFA8-B058-11E4-AB27-00025B03E1F4");
    public static final UUID UUID_DEBUG = UUID.fromString("869CEFB0-B058-11E4-AB27-00025B03E1F4");

    /**
     * Intent extra key used to carry a payload alongside the actions below; sender and receiver
     * must use this same string.
     */
    public static final String EXTRA_DATA = "io.glide.fieldagent.EXTRA_DATA";
    /**
     * Action strings are namespaced with the app package so they stay distinct from other
     * broadcasts.
     */
    public static final String ACTION_GATT_CONNECTED = "io.glide.fieldagent.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "io.glide.fieldagent.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "io.glide.fieldagent.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_INDICATIONS_INITIALIZED = "io.glide.fieldagent.ACTION_INDICATIONS_INITIALIZED";
    public static final String ACTION_DRIVING_INFORMATION_AVAILABLE = "io.glide.fieldagent.ACTION_DRIVING_INFORMATION_AVAILABLE";
    public static final String ACTION_CARD_MONITORING_AVAILABLE = "io.glide.fieldagent.ACTION_CARD_MONITORING_AVAILABLE";
    public static final String ACTION_GPS_AVAILABLE = "io.glide.fieldagent.ACTION_GPS_AVAILABLE";
    public static final String ACTION_DEBUG_AVAILABLE = "io.glide.fieldagent.ACTION_DEBUG_AVAILABLE";
    public static final String ACTION_STATUS_1_AVAILABLE = "io.glide.fieldagent.ACTION_STATUS_1_AVAILABLE";
    public static final String ACTION_INIT_READY = "io.glide.fieldagent.ACTION_INIT_READY";
    public static final String ACTION_COMMAND_FAILURE = "io.glide.fieldagent.ACTION_COMMAND_FAILURE";
    public static final String ACTION_COMMAND_SUCCESS = "io.glide.fieldagent.ACTION_COMMAND_SUCCESS";
    /**
     * Key for the pending task action, whose value is one of the three strings that follow it.
     */
    public static final String PENDING_TASK_ACTION = "pendingTaskAction";
    public static final String PENDING_TASK_ACTION_FINISH = "finish";
    public static final String PENDING_TASK_ACTION_LOCK = "lock";
    public static final String PENDING_TASK_ACTION_UNLOCK = "unlock";
    /**
     * Argument keys used when passing vehicle and task details between components.
     */
    public static final String ARG_TASK_ID = "taskId";
    public static final String ARG_VEHICLE_NAME = "vehicleName";
    public static final String ARG_IS_LOCK_ONLY = "lock_only";
    public static final String ARG_IS_ELECTRIC = "isElectric";
    public static final String ARG_IS_SCOOTER = "isScooter";

    // car control
    public static final int CAR_CONTROL_CMD_MASK_CENTRAL_LOCK_CLOSE = 0x01;
    /**
     * Each mask is a distinct single bit, so any two never overlap when ORed, e.g. 0x01 | 0x04 =
     * 0x05.
     */
    public static final int CAR_CONTROL_CMD_MASK_CENTRAL_LOCK_OPEN = 0x02;
    public static final int CAR_CONTROL_CMD_MASK_IMMOBILIZER_LOCK = 0x04;
    public static final int CAR_CONTROL_CMD_MASK_IMMOBILIZER_UNLOCK = 0x08;
    public static final int CAR_CONTROL_CMD_MASK_BOARD_RESET = 0x10;
    public static final int CAR_CONTROL_CMD_MASK_GSM_RESET = 0x20;
    public static final int CAR_CONTROL_CMD_MASK_GPRS_RESET = 0x40;
    public static final int CAR_CONTROL_CMD_MASK_BLE_RESET = 0x80;
    public static final int CAR_CONTROL_CMD_MASK_TRIGGER_RELAY = 0x100;
    public static final int CAR_CONTROL_CMD_MASK_TRIGGER_DISCONNECT = 0x400;


    /**
     * A new filter is built on each call, so callers do not share a mutable instance. An action
     * added above but left out here would never reach a receiver registered with this filter.
     */
    public static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(ACTION_INIT_READY);
        intentFilter.addAction(ACTION_STATUS_1_AVAILABLE);
        intentFilter.addAction(ACTION_DRIVING_INFORMATION_AVAILABLE);
        intentFilter.addAction(ACTION_CARD_MONITORING_AVAILABLE);
        intentFilter.addAction(ACTION_GPS_AVAILABLE);
        intentFilter.addAction(ACTION_DEBUG_AVAILABLE);
        intentFilter.addAction(ACTION_COMMAND_SUCCESS);
        intentFilter.addAction(ACTION_COMMAND_FAILURE);
        intentFilter.addAction(ACTION_INDICATIONS_INITIALIZED);
        // Included so the receiver also hears when the Bluetooth adapter turns on or off, not only
        // GATT events.
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }


}

/*
 * Stand-in for the MovinBlue SDK (com.movinblue.sdk, proprietary, not served): the names of the
 * errors that MIBException carries. Written from module/ble/mib's calls.
 */
package com.movinblue.sdk;

public class MIBError {
    public enum Name { BLE_NOT_ENABLED_ON_DEVICE, TRX_DESYNCHRONIZED, CMD_ALREADY_PROCESSING, IGNITION_ON }
}

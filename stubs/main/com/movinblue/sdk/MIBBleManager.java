/*
 * Stand-in for the MovinBlue SDK (com.movinblue.sdk, proprietary, not served): the Bluetooth scan
 * status that MIBListener.onBleScanStatus reports. Written from module/ble/mib's calls.
 */
package com.movinblue.sdk;

public class MIBBleManager {
    public enum MIBBleScanStatus { STARTED }
}

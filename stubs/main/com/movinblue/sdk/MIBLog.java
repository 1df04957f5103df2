/*
 * Stand-in for the MovinBlue SDK (com.movinblue.sdk, proprietary, not served): the log level that
 * MIBManager.init is given. Written from module/ble/mib's calls.
 */
package com.movinblue.sdk;

public class MIBLog {
    public enum Level { DEBUG }
}

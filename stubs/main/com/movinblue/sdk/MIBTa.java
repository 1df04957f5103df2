/*
 * Stand-in for the MovinBlue SDK (com.movinblue.sdk, proprietary, not served): the statuses of the
 * trusted application (the phone's key store) that MIBListener reports. Written from
 * module/ble/mib's calls; this stand-in never refreshes keys, so KeyRetryStatus has no value.
 */
package com.movinblue.sdk;

public class MIBTa {
    public enum InstallationStatus { SUCCESS, FAILED, NO_KEY_TO_PROCESS, RETRY }

    public enum KeyRetryStatus { }
}

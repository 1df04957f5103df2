/*
 * Stand-in for the MovinBlue SDK (com.movinblue.sdk, proprietary, not served): a virtual key, for
 * one car's transceiver and one key user. Written from module/ble/mib's calls.
 */
package com.movinblue.sdk;

public class MIBKey {
    private final String transceiverID;
    final String keyUserId;

    MIBKey(String transceiverID, String keyUserId) {
        this.transceiverID = transceiverID;
        this.keyUserId = keyUserId;
    }

    public String getTransceiverID() {
        return transceiverID;
    }
}

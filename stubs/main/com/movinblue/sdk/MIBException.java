/*
 * Stand-in for the MovinBlue SDK (com.movinblue.sdk, proprietary, not served): an SDK error, named
 * by MIBError.Name, with a detail text. Written from module/ble/mib's calls.
 */
package com.movinblue.sdk;

public class MIBException extends Exception {
    private final MIBError.Name name;
    private final String detail;

    public MIBException(MIBError.Name name, String detail) {
        super(name + ": " + detail);
        this.name = name;
        this.detail = detail;
    }

    public MIBError.Name getName() {
        return name;
    }

    public String getDetail() {
        return detail;
    }
}

/*
 * Stand-in for the MovinBlue SDK (com.movinblue.sdk, proprietary, not served): a car in Bluetooth
 * range that the key user holds a key for, with its own lock, ignition and fixed-key states.
 * lock() and unlock() go through MIBManager to the car. Written from module/ble/mib's calls.
 */
package com.movinblue.sdk;

public class MIBVehicle {
    public enum ProximityState { YES }

    public enum LockState { UNKNOWN, LOCKED, UNLOCKED }

    public enum IgnitionState { ON, OFF }

    public enum FixedKeyState { DETECTED, NOT_DETECTED }

    private final MIBKey mibKey;
    LockState lockState = LockState.UNKNOWN;
    IgnitionState ignitionState;
    FixedKeyState fixedKeyState;

    MIBVehicle(MIBKey mibKey) {
        this.mibKey = mibKey;
    }

    public String getTransceiverID() {
        return mibKey.getTransceiverID();
    }

    public MIBKey getMibKey() {
        return mibKey;
    }

    /** This stand-in's keys have no time range: they hold as long as the car is placed. */
    public boolean isKeyTimeAvailable() {
        return true;
    }

    /** Only cars in range are reported. */
    public ProximityState getProximityState() {
        return ProximityState.YES;
    }

    public LockState getMibLockState() {
        return lockState;
    }

    public IgnitionState getMibIgnitionState() {
        return ignitionState;
    }

    public FixedKeyState getMibFixedKeyState() {
        return fixedKeyState;
    }

    public void lock() {
        MIBManager.getInstance().sendCommand(this, MIBCommand.ActionType.LOCK);
    }

    public void unlock() {
        MIBManager.getInstance().sendCommand(this, MIBCommand.ActionType.UNLOCK);
    }
}

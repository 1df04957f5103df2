/*
 * Stand-in for the MovinBlue SDK (com.movinblue.sdk, proprietary, not served): the types of the
 * car clock synchronisation callbacks. This stand-in's cars keep time, so it never synchronises
 * and the enums have no value.
 */
package com.movinblue.sdk;

public class MIBVehicleTimeSynchroManager {
    public enum MIBTimeSynchronizationState { }

    public enum State { }
}

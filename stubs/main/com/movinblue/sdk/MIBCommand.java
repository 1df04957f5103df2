/*
 * Stand-in for the MovinBlue SDK (com.movinblue.sdk, proprietary, not served): the commands a car
 * is sent and their outcomes. Written from module/ble/mib's calls.
 */
package com.movinblue.sdk;

public class MIBCommand {
    public enum ActionType { LOCK, UNLOCK }

    public enum CommandStatus { OK, RETRY, FAILED }
}

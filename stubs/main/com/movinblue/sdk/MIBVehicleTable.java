/*
 * Stand-in for the MovinBlue SDK (com.movinblue.sdk, proprietary, not served): the cars in range
 * that the user holds a key for. Written from module/ble/mib's calls.
 */
package com.movinblue.sdk;

import java.util.ArrayList;

public class MIBVehicleTable extends ArrayList<MIBVehicle> {
}

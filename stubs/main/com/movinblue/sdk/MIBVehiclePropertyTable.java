/*
 * Stand-in for the MovinBlue SDK (com.movinblue.sdk, proprietary, not served): the properties of a
 * car that an update changed. Written from module/ble/mib's calls.
 */
package com.movinblue.sdk;

import java.util.ArrayList;

public class MIBVehiclePropertyTable extends ArrayList<String> {
}

/*
 * Stand-in for Google Play services' location entry point (the fused location provider needs the
 * Play services app, which the Robolectric host lacks).
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}

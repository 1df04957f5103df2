/*
 * Stand-in for Google Play services' camera update (the maps client needs the Play services app,
 * which the Robolectric host lacks): a target and a zoom (NaN keeps the current zoom) that
 * GoogleMap.animateCamera applies.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}

/*
 * Stand-in for Google Play services' map-ready callback (the maps client needs the Play services
 * app, which the Robolectric host lacks): what MapView.getMapAsync hands its GoogleMap to.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}

/*
 * Stand-in for Google Play services' map UI settings (the maps client needs the Play services
 * app, which the Robolectric host lacks): holds the my-location button flag.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean myLocationButtonEnabled = true;

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}

/*
 * Stand-in for Google Play services' marker icon (the maps client needs the Play services app,
 * which the Robolectric host lacks): keeps the bitmap, which the map draws and tests can read.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}

/*
 * Stand-in for Google Play services' map projection (the maps client needs the Play services app,
 * which the Robolectric host lacks): a plain equirectangular projection of one camera position on
 * a view of the given size, 256 dp for the world's 360 degrees at zoom 0, doubling per zoom level.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final LatLng target;
    private final double pixelsPerDegree;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.target = camera.target;
        this.pixelsPerDegree = 256 * Math.pow(2, camera.zoom) / 360.0 * density;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng latLng) {
        return new Point(
                (int) Math.round(width / 2.0 + (latLng.longitude - target.longitude) * pixelsPerDegree),
                (int) Math.round(height / 2.0 - (latLng.latitude - target.latitude) * pixelsPerDegree));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(
                target.latitude - (point.y - height / 2.0) / pixelsPerDegree,
                target.longitude + (point.x - width / 2.0) / pixelsPerDegree);
    }
}

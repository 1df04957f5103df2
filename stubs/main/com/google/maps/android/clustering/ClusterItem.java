/*
 * Stand-in for the maps clustering library's item (it runs on the Play services map, which needs
 * the Play services app that the Robolectric host lacks): what ClusterManager places and groups.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}

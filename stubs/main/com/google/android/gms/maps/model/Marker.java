/*
 * Stand-in for Google Play services' map marker (the maps client needs the Play services app,
 * which the Robolectric host lacks): a marker held by its GoogleMap until removed.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private final String contentDescription;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
        this.contentDescription = options.getContentDescription();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** The icon given in the options; null draws the map's default pin. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public boolean isInfoWindowShown() {
        return map.getInfoWindowMarker() == this;
    }

    public void remove() {
        map.removeMarker(this);
    }

    @Override
    public String toString() {
        return "Marker{" + position + ", title=" + title + ", snippet=" + snippet + "}";
    }
}

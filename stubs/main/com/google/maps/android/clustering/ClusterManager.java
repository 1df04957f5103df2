/*
 * Stand-in for the maps clustering library's manager (it runs on the Play services map, which
 * needs the Play services app that the Robolectric host lacks): holds the items, groups them by a
 * grid of CELL_DP-wide cells at the camera's zoom, has the renderer draw the groups, re-groups
 * when the camera stops at another zoom, and routes marker clicks to the item and cluster click
 * listeners.
 */
package com.google.maps.android.clustering;

import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    /** Cell width in dp, the map's unit (256 dp for the world at zoom 0). */
    public static final int CELL_DP = 100;

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    /** The markers of single items, with the info-window adapter that applies to them alone. */
    public static final class MarkerCollection implements GoogleMap.InfoWindowAdapter {
        private final GoogleMap map;
        private final Set<Marker> markers = new HashSet<>();
        private GoogleMap.InfoWindowAdapter adapter;

        MarkerCollection(GoogleMap map) {
            this.map = map;
        }

        public Marker addMarker(MarkerOptions options) {
            Marker marker = map.addMarker(options);
            markers.add(marker);
            return marker;
        }

        public void remove(Marker marker) {
            markers.remove(marker);
            marker.remove();
        }

        public void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return adapter != null && markers.contains(marker) ? adapter.getInfoWindow(marker) : null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return adapter != null && markers.contains(marker) ? adapter.getInfoContents(marker) : null;
        }
    }

    private final GoogleMap map;
    private final MarkerCollection markerCollection;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterItemClickListener<T> itemClickListener;
    private OnClusterClickListener<T> clusterClickListener;
    private float clusteredZoom = Float.NaN;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        this.markerCollection = new MarkerCollection(map);
        map.setInfoWindowAdapter(markerCollection);
        this.renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public MarkerCollection getMarkerCollection() {
        return markerCollection;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void addItem(T item) {
        items.add(item);
    }

    public void clearItems() {
        items.clear();
    }

    /** Groups the items by grid cell at the current zoom and has the renderer redraw them. */
    public void cluster() {
        clusteredZoom = map.getCameraPosition().zoom;
        double cellDegrees = CELL_DP / (256 * Math.pow(2, clusteredZoom) / 360.0);
        Map<String, Cluster<T>> cells = new LinkedHashMap<>();
        for (T item : items) {
            LatLng position = item.getPosition();
            String cell = Math.floor((position.longitude + 180) / cellDegrees) + ","
                    + Math.floor((90 - position.latitude) / cellDegrees);
            Cluster<T> cluster = cells.get(cell);
            if (cluster == null) {
                cluster = new Cluster<>();
                cells.put(cell, cluster);
            }
            cluster.add(item);
        }
        renderer.onClustersChanged(cells.values());
    }

    @Override
    public void onCameraIdle() {
        if (map.getCameraPosition().zoom != clusteredZoom) {
            cluster();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null) {
            return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
        }
        T item = renderer.getClusterItem(marker);
        return item != null && itemClickListener != null && itemClickListener.onClusterItemClick(item);
    }

    /** No info-window click listener can be set here, so an info-window click has nowhere to go. */
    @Override
    public void onInfoWindowClick(Marker marker) {
    }
}

/*
 * Stand-in for the maps clustering library's renderer (it runs on the Play services map, which
 * needs the Play services app that the Robolectric host lacks): draws a group of at least
 * MIN_CLUSTER_SIZE items as one marker (a circle of getColor with getClusterText(getBucket) in
 * white, also its content description), and each item of a smaller group as its own marker, kept
 * across redraws while the item stays single.
 */
package com.google.maps.android.clustering.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DefaultClusterRenderer<T extends ClusterItem> {
    public static final int MIN_CLUSTER_SIZE = 4;

    private final Context context;
    private final GoogleMap map;
    private final ClusterManager<T> clusterManager;
    private final Map<Marker, Cluster<T>> clusterMarkers = new HashMap<>();
    private Map<Marker, T> itemMarkers = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.context = context;
        this.map = map;
        this.clusterManager = clusterManager;
    }

    protected int getBucket(Cluster<T> cluster) {
        return cluster.getSize();
    }

    protected String getClusterText(int bucket) {
        return String.valueOf(bucket);
    }

    protected int getColor(int clusterSize) {
        return Color.rgb(0x33, 0x66, 0x99);
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
        markerOptions.title(item.getTitle()).snippet(item.getSnippet());
    }

    /** The cluster drawn by this marker, or null. */
    public Cluster<T> getCluster(Marker marker) {
        return clusterMarkers.get(marker);
    }

    /** The single item drawn by this marker, or null. */
    public T getClusterItem(Marker marker) {
        return itemMarkers.get(marker);
    }

    /** Replaces the markers drawn before by those of these groups. */
    public void onClustersChanged(Collection<Cluster<T>> clusters) {
        for (Marker marker : clusterMarkers.keySet()) {
            marker.remove();
        }
        clusterMarkers.clear();
        Map<T, Marker> oldItems = new HashMap<>();
        for (Map.Entry<Marker, T> entry : itemMarkers.entrySet()) {
            oldItems.put(entry.getValue(), entry.getKey());
        }
        Map<Marker, T> newItems = new HashMap<>();
        for (Cluster<T> cluster : clusters) {
            if (cluster.getSize() >= MIN_CLUSTER_SIZE) {
                String text = getClusterText(getBucket(cluster));
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition())
                        .icon(clusterIcon(text, getColor(cluster.getSize()))).contentDescription(text);
                clusterMarkers.put(map.addMarker(options), cluster);
                continue;
            }
            for (T item : cluster.getItems()) {
                Marker marker = oldItems.remove(item);
                if (marker == null) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    marker = clusterManager.getMarkerCollection().addMarker(options);
                }
                newItems.put(marker, item);
            }
        }
        for (Marker marker : oldItems.values()) {
            clusterManager.getMarkerCollection().remove(marker);
        }
        itemMarkers = newItems;
    }

    private BitmapDescriptor clusterIcon(String text, int color) {
        float density = context.getResources().getDisplayMetrics().density;
        int size = Math.round(40 * density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(16 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
}

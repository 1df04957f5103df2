/*
 * Stand-in for Google Play services' GoogleMap (the maps client needs the Play services app, which
 * the Robolectric host lacks): holds the markers, the camera, the listeners and the shown info
 * window of one MapView; the MapView draws them and hands its taps and drags here.
 */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    /** Returns true when it consumed the click; otherwise the map centres on the marker and shows its info window. */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    /** getInfoWindow first, then getInfoContents; with both null, the marker's title if it has one. */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapView view;
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private boolean myLocationEnabled;
    private OnMapClickListener mapClickListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindow;
    private Bitmap defaultIcon;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    /** The markers on the map, oldest first (drawn in that order, so the last is on top). */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** What Marker.remove calls. */
    public void removeMarker(Marker marker) {
        if (marker == infoWindowMarker) {
            showInfoWindow(null);
        }
        markers.remove(marker);
        view.invalidate();
    }

    /** The marker whose info window is shown, or null. */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /**
     * Google Maps throws a SecurityException when neither location permission is granted, but this
     * stub only stores the flag and draws no location dot or button.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(),
                view.getResources().getDisplayMetrics().density);
    }

    /** Moves the camera at once: the move listener, then the idle listener, are told. */
    public void animateCamera(CameraUpdate update) {
        // Google Maps animates this move over time and calls the move listener repeatedly, but
        // here it is a single jump.
        camera = new CameraPosition(update.target, Float.isNaN(update.zoom) ? camera.zoom : update.zoom);
        cameraMoved();
        cameraIdle();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** A tap at a view pixel: the info window, else the topmost marker under it, else the map. */
    void tap(int x, int y) {
        Projection projection = getProjection();
        if (infoWindowMarker != null && infoWindowBounds(projection).contains(x, y)) {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
            }
            return;
        }
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (iconBounds(marker, projection).contains(x, y)) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    showInfoWindow(marker);
                    animateCamera(new CameraUpdate(marker.getPosition(), Float.NaN));
                }
                return;
            }
        }
        showInfoWindow(null);
        if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new Point(x, y)));
        }
    }

    /** A drag by (dx, dy) pixels moves the map with the finger. */
    void pan(float dx, float dy) {
        Point centre = new Point(Math.round(view.getWidth() / 2f - dx), Math.round(view.getHeight() / 2f - dy));
        camera = new CameraPosition(getProjection().fromScreenLocation(centre), camera.zoom);
        cameraMoved();
    }

    void cameraIdle() {
        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

    private void cameraMoved() {
        view.invalidate();
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
    }

    private void showInfoWindow(Marker marker) {
        View window = null;
        if (marker != null && markers.contains(marker)) {
            if (infoWindowAdapter != null) {
                window = infoWindowAdapter.getInfoWindow(marker);
                if (window == null) {
                    // Google Maps puts the view from getInfoContents inside its default bubble
                    // frame, but this stub draws it bare, just like a getInfoWindow view.
                    window = infoWindowAdapter.getInfoContents(marker);
                }
            }
            // This default window shows only the title, while Google Maps also shows the marker's
            // snippet under it.
            if (window == null && marker.getTitle() != null) {
                TextView title = new TextView(view.getContext());
                title.setText(marker.getTitle());
                title.setTextColor(Color.BLACK);
                title.setBackgroundColor(Color.WHITE);
                int padding = Math.round(8 * view.getResources().getDisplayMetrics().density);
                title.setPadding(padding, padding, padding, padding);
                window = title;
            }
        }
        if (window != null) {
            window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        }
        infoWindowMarker = window == null ? null : marker;
        infoWindow = window;
        view.invalidate();
    }

    void draw(Canvas canvas) {
        Projection projection = getProjection();
        for (Marker marker : markers) {
            Rect bounds = iconBounds(marker, projection);
            canvas.drawBitmap(iconOf(marker), bounds.left, bounds.top, null);
        }
        if (infoWindow != null) {
            Rect bounds = infoWindowBounds(projection);
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            infoWindow.draw(canvas);
            canvas.restore();
        }
    }

    /** The icon's pixels: centred on the marker's position horizontally, its bottom edge on it. */
    private Rect iconBounds(Marker marker, Projection projection) {
        Point point = projection.toScreenLocation(marker.getPosition());
        Bitmap icon = iconOf(marker);
        int left = point.x - icon.getWidth() / 2;
        return new Rect(left, point.y - icon.getHeight(), left + icon.getWidth(), point.y);
    }

    private Rect infoWindowBounds(Projection projection) {
        Rect icon = iconBounds(infoWindowMarker, projection);
        int left = icon.centerX() - infoWindow.getWidth() / 2;
        return new Rect(left, icon.top - infoWindow.getHeight(), left + infoWindow.getWidth(), icon.top);
    }

    private Bitmap iconOf(Marker marker) {
        if (marker.getIcon() != null) {
            return marker.getIcon().getBitmap();
        }
        // Google Maps' default marker is a red pin, but this stub draws a red circle 20 dp across,
        // made once and shared by every marker without an icon.
        if (defaultIcon == null) {
            int size = Math.round(20 * view.getResources().getDisplayMetrics().density);
            defaultIcon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.RED);
            new Canvas(defaultIcon).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        }
        return defaultIcon;
    }
}

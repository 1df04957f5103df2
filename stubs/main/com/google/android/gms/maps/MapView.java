/*
 * Stand-in for Google Play services' MapView (the maps client needs the Play services app, which
 * the Robolectric host lacks): a plain view with no tiles that draws a background and its map's
 * markers and info window where the camera projects them, and hands taps and drags to its map.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class MapView extends View {
    private static final int BACKGROUND = Color.rgb(0xE8, 0xE6, 0xDF);

    private final GoogleMap map = new GoogleMap(this);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public MapView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Hands the map over on the main thread, as a posted message. */
    public void getMapAsync(OnMapReadyCallback callback) {
        mainHandler.post(() -> callback.onMapReady(map));
    }

    // The lifecycle calls that the real view needs: there are no tiles, services or state to
    // load, start, stop or save here.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND);
        map.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    map.pan(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    map.cameraIdle();
                } else {
                    performClick();
                    map.tap(Math.round(event.getX()), Math.round(event.getY()));
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    map.cameraIdle();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}

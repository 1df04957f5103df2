/*
 * Shows tasks as clustered markers on a Google map inside Compose, and moves the camera to the
 * device or to tapped markers. The composable keeps one MapView tied to the host lifecycle. Its
 * AndroidView factory waits for the map in a coroutine, then builds a cluster manager with a
 * renderer, tap handlers and an info window adapter, and either turns on the location layer or
 * asks for location permission. The cluster manager is held in Compose state, so storing it once
 * setup ends starts the effect that fills the markers. Camera moves go through zoomToPosition, and
 * bitmapDescriptorFromVector turns a drawable into a marker icon.
 */
package io.glide.fieldagent.module.main

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.accompanist.permissions.rememberMultiplePermissionsState
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.ktx.awaitMap
import io.glide.fieldagent.R
import io.glide.fieldagent.models.Task
import io.glide.fieldagent.util.toLatLng
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private const val TAG = "MapView"

@Composable
fun MapView(
    modifier: Modifier = Modifier,
    shouldZoomToCurrentPosition: MutableState<Boolean>,
    inProgressTasks: List<Task>,
    toDoTasks: List<Task>,
    onMapClick: () -> Unit,
    onCameraMove: () -> Unit,
    onSelectTask: (Task?) -> Unit,
) {
    Log.d(TAG, "Recompose: in progress (${inProgressTasks.size}) - todo (${toDoTasks.size})")

    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    // Stays null until the factory coroutine assigns it; because it is Compose state, that
    // assignment restarts the re-cluster effect keyed on it.
    var clusterManager: ClusterManager<TaskClusterItem>? by remember {
        mutableStateOf(null)
    }
    val mapView = rememberMapViewWithLifecycle()
    val permissionState = rememberMultiplePermissionsState(
        permissions = listOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
    )

    val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context)
    // lastLocation can succeed with a null location when no fix is cached, and then nothing
    // happens. Every caller in this function checks allPermissionsGranted before calling it.
    @SuppressLint("MissingPermission")
    val zoomToCurrentPosition = {
        fusedLocationProviderClient.lastLocation.addOnSuccessListener { location ->
            location?.let {
                mapView.zoomToPosition(coroutineScope, it.toLatLng())
            }
        }
    }

    // One-shot request: the flag goes back to false so later recompositions do not zoom again, and
    // it is cleared even without permission, so the request is dropped rather than kept for later.
    if (shouldZoomToCurrentPosition.value) {
        if (permissionState.allPermissionsGranted) {
            zoomToCurrentPosition()
        }
        shouldZoomToCurrentPosition.value = false
    }

    // A location permission granted after the map asked for it turns the location layer on and
    // zooms, as the map does at start when it is already granted.
    val wasPermissionGranted = remember { permissionState.allPermissionsGranted }
    // wasPermissionGranted keeps its first-composition value, so a permission already held at
    // start is left to the factory, and this effect does not enable the layer or zoom a second
    // time.
    LaunchedEffect(permissionState.allPermissionsGranted) {
        if (permissionState.allPermissionsGranted && !wasPermissionGranted) {
            @SuppressLint("MissingPermission")
            mapView.awaitMap().isMyLocationEnabled = true
            zoomToCurrentPosition()
        }
    }

    // Keyed on the two list sizes and the cluster manager, so this runs again when either count
    // changes and once the map is ready. While the map is still loading, clusterManager is null
    // and every call here does nothing.
    LaunchedEffect(key1 = inProgressTasks.size, key2 = toDoTasks.size, key3 = clusterManager) {
        Log.d(TAG, "Re-cluster")
        clusterManager?.clearItems()
        clusterManager?.cluster()
        // In-progress tasks are added before to-do tasks, and each Task is wrapped with the
        // context.
        inProgressTasks
            .map { TaskClusterItem(context, it) }
            .forEach { clusterManager?.addItem(it) }
        toDoTasks
            .map { TaskClusterItem(context, it) }
            .forEach { clusterManager?.addItem(it) }
        clusterManager?.cluster()
    }

    AndroidView(
        modifier = modifier,
        factory = {
            coroutineScope.launch {
                Log.d(TAG, "Initialize map")
                val map = mapView.awaitMap()
                clusterManager = ClusterManager<TaskClusterItem>(context, map).apply {
                    setRenderer(TaskClusterRenderer(context, map, this))
                    // Returning false leaves the map's default marker handling in place, so the
                    // info window still opens. A task without coordinates is still selected, but
                    // the camera stays where it is.
                    setOnClusterItemClickListener {
                        onSelectTask(it.task)
                        it.task.coordinates?.latLng?.let { latLng ->
                            mapView.zoomToPosition(coroutineScope, latLng)
                        }
                        false
                    }
                    // A cluster tap zooms to the cluster's centre and clears the selection.
                    setOnClusterClickListener {
                        mapView.zoomToPosition(coroutineScope, it.position)
                        onSelectTask(null)
                        false
                    }
                    markerCollection.setInfoWindowAdapter(
                        object : GoogleMap.InfoWindowAdapter {
                            override fun getInfoWindow(marker: Marker): View? {
                                // The task is found by matching the marker's snippet against task
                                // ids. When none matches, this returns null and the map falls back
                                // to getInfoContents, which is also null, so the default window is
                                // shown.
                                val selectedTask = (inProgressTasks + toDoTasks)
                                    .find { it.id == marker.snippet }
                                    ?: return null
                                return LayoutInflater.from(context)
                                    .inflate(R.layout.layout_info_window, null)
                                    .apply {
                                        findViewById<TextView>(R.id.tv_description)?.text =
                                            selectedTask.description(context)
                                        findViewById<AppCompatImageView>(R.id.iv_task_type)
                                            ?.setImageResource(selectedTask.type.getResId())
                                    }
                            }

                            // Returning null here means only the full custom window from
                            // getInfoWindow is used.
                            override fun getInfoContents(marker: Marker): Nothing? {
                                return null
                            }
                        }
                    )
                }
                // The built-in location button is hidden; zooming to the user is driven by
                // shouldZoomToCurrentPosition instead.
                map.uiSettings.isMyLocationButtonEnabled = false
                map.setOnMapClickListener { onMapClick() }
                map.setOnCameraMoveListener { onCameraMove() }
                // The cluster manager receives marker taps, camera-idle events and info window
                // taps. Camera idle is what lets it re-cluster after a zoom change.
                map.setOnMarkerClickListener(clusterManager)
                map.setOnCameraIdleListener(clusterManager)
                map.setOnInfoWindowClickListener(clusterManager)
                // The permission is read once, when setup runs. A grant that arrives later is
                // handled by the permission LaunchedEffect.
                if (permissionState.allPermissionsGranted) {
                    @SuppressLint("MissingPermission")
                    map.isMyLocationEnabled = true
                    zoomToCurrentPosition()
                } else {
                    permissionState.launchMultiplePermissionRequest()
                }
            }
            mapView
        }
    )
}

@Composable
private fun rememberMapViewWithLifecycle(): MapView {
    val context = LocalContext.current
    // Remembered with no key, so the same MapView, and the map it holds, survives recomposition.
    val mapView = remember {
        MapView(context).apply {
            id = R.id.map
        }
    }
    val lifecycleObserver = remember(mapView) {
        LifecycleEventObserver { _, event ->
            when (event) {
                // It is created from a new empty Bundle, so no saved map state is restored.
                Lifecycle.Event.ON_CREATE -> mapView.onCreate(Bundle())
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                Lifecycle.Event.ON_DESTROY -> mapView.onDestroy()
                else -> throw IllegalStateException()
            }
        }
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Adding an observer replays the events up to the lifecycle's current state, so a map composed
    // while the host is already resumed still gets onCreate, onStart and onResume in order. The
    // observer is removed when the composable leaves or the lifecycle changes.
    DisposableEffect(lifecycle) {
        lifecycle.addObserver(lifecycleObserver)
        onDispose {
            lifecycle.removeObserver(lifecycleObserver)
        }
    }

    return mapView
}

/**
 * Each call starts its own coroutine. awaitMap suspends until the map is ready, so a call made
 * before setup ends still animates afterwards, always to the fixed zoom level 16.
 */
private fun MapView.zoomToPosition(
    coroutineScope: CoroutineScope,
    latLng: LatLng
) {
    coroutineScope.launch {
        val map = awaitMap()
        map.animateCamera(
            CameraUpdateFactory.newLatLngZoom(latLng, 16f)
        )
    }
}

/**
 * Draws a drawable at its intrinsic pixel size into an ARGB_8888 bitmap. For example, a 24 by 24
 * dp vector on a density-3 screen gives 72 by 72 pixels. It returns null when the resource yields
 * no drawable, and createBitmap throws if the drawable reports no intrinsic size (-1).
 */
internal fun bitmapDescriptorFromVector(
    context: Context,
    @DrawableRes vectorResId: Int
): BitmapDescriptor? {
    return ContextCompat.getDrawable(context, vectorResId)?.run {
        // Without bounds the drawable has an empty rectangle and draw would paint nothing.
        setBounds(0, 0, intrinsicWidth, intrinsicHeight)
        val bitmap = Bitmap.createBitmap(
            intrinsicWidth,
            intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        draw(Canvas(bitmap))
        BitmapDescriptorFactory.fromBitmap(bitmap)
    }
}

/*
 * Draws clustered task markers on a GoogleMap through the map-utils DefaultClusterRenderer. Each
 * single task gets a vector icon chosen by the task itself. Clusters show their exact item count
 * on a black background.
 */
package io.glide.fieldagent.module.main

import android.content.Context
import android.graphics.Color
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer

class TaskClusterRenderer(
    private val context: Context,
    map: GoogleMap,
    clusterManager: ClusterManager<TaskClusterItem>
) : DefaultClusterRenderer<TaskClusterItem>(context, map, clusterManager) {

    /**
     * Using the exact size as the bucket gives every count its own label, so a cluster of 23 items
     * shows "23".
     */
    override fun getBucket(cluster: Cluster<TaskClusterItem>): Int {
        return cluster.size
    }

    override fun getClusterText(bucket: Int): String {
        return bucket.toString()
    }

    override fun onBeforeClusterItemRendered(item: TaskClusterItem, markerOptions: MarkerOptions) {
        // The icon is set before the call to super, so the base renderer receives options that
        // already carry the task's icon.
        markerOptions.icon(bitmapDescriptorFromVector(context, item.task.getMarkerIconResId()))
        super.onBeforeClusterItemRendered(item, markerOptions)
    }

    override fun getColor(clusterSize: Int): Int {
        // Every cluster circle is black, whatever its size.
        return Color.BLACK
    }

}

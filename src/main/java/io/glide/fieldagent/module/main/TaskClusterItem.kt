/*
 * Adapts a Task to the map-utils ClusterItem contract, giving its position, a context-dependent
 * title and the task id as the snippet.
 */
package io.glide.fieldagent.module.main

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem
import io.glide.fieldagent.models.Task

class TaskClusterItem(
    val context: Context,
    val task: Task
) : ClusterItem {

    override fun getPosition(): LatLng {
        // A task without coordinates is placed at latitude 0, longitude 0 instead of being left
        // off the map.
        return task.coordinates?.latLng ?: LatLng(0.0, 0.0)
    }

    override fun getTitle(): String {
        return task.description(context)
    }

    override fun getSnippet(): String {
        return task.id
    }

}

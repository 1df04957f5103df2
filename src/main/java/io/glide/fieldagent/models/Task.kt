/*
 * Models one field task on a vehicle and derives what the map and lists show from it: a location
 * that falls back from the vehicle to its parking spot, a pin icon chosen by status and type, and
 * a localized label. The companion object holds three sample tasks that differ only in type and
 * status.
 */
package io.glide.fieldagent.models

import android.content.Context

import androidx.annotation.DrawableRes

import io.glide.fieldagent.R

import java.util.Date
import java.util.UUID

data class Task(
        val id: String,
        val type: TaskType,
        val status: TaskStatus,
        val startDate: Date?,
        val actualStartDate: Date?,
        val actualEndDate: Date?,
        val vehicle: Vehicle
) {

    /**
     * Null only when both the vehicle's own coordinates and its parking's coordinates are null;
     * the vehicle's value wins whenever it is present.
     */
    val coordinates: Coordinates?
        get() {
            return vehicle.coordinates ?: vehicle.parking.coordinates
        }

    @DrawableRes
    fun getMarkerIconResId(): Int {
        // Done tasks reuse the plain icon from TaskType.getResId, while the other two statuses
        // pick pin variants; every when here is exhaustive, so adding a status or type will not
        // compile until it gets a branch.
        return when (status) {
            TaskStatus.DONE -> type.getResId()

            TaskStatus.IN_PROGRESS -> {
                when (type) {
                    TaskType.CHARGING -> R.drawable.ic_task_charging_pin_in_progress
                    TaskType.CLEANING -> R.drawable.ic_task_cleaning_pin_in_progress
                    // MAINTENANCE_SERVICE and REPAIR share one pin in both pin sets, so the map
                    // does not tell them apart.
                    TaskType.MAINTENANCE_SERVICE -> R.drawable.ic_task_maintenance_repair_pin_in_progress
                    TaskType.MOVE_VEHICLE -> R.drawable.ic_task_move_pin_in_progress
                    TaskType.REPAIR -> R.drawable.ic_task_maintenance_repair_pin_in_progress
                }
            }

            TaskStatus.WAITING_FOR_FIELD_AGENT -> {
                when (type) {
                    TaskType.CHARGING -> R.drawable.ic_task_charging_pin
                    TaskType.CLEANING -> R.drawable.ic_task_cleaning_pin
                    TaskType.MAINTENANCE_SERVICE -> R.drawable.ic_task_maintenance_repair_pin
                    TaskType.MOVE_VEHICLE -> R.drawable.ic_task_move_pin
                    TaskType.REPAIR -> R.drawable.ic_task_maintenance_repair_pin
                }
            }
        }
    }

    /**
     * Joins the localized type name and the registration number with a bullet; for example, a
     * cleaning task on AB-123 gives the cleaning string followed by " • AB-123".
     */
    fun description(context: Context): String {
        return "${type.description(context)} • ${vehicle.registrationNumber}"
    }

    companion object {
        /**
         * The random id is drawn once, when the companion initializes, and not on each access; the
         * two unnamed nulls fill actualStartDate and actualEndDate by position.
         */
        val cleaningToDo = Task(
            id = UUID.randomUUID().toString(),
            type = TaskType.CLEANING,
            status = TaskStatus.WAITING_FOR_FIELD_AGENT,
            startDate = null,
            null,
            null,
            vehicle = Vehicle.zoe
        )

        /**
         * copy keeps cleaningToDo's id and vehicle, so all three samples share one id.
         */
        val chargingInProgress = cleaningToDo.copy(
            type = TaskType.CHARGING,
            status = TaskStatus.IN_PROGRESS
        )

        val repairDone = cleaningToDo.copy(
            type = TaskType.REPAIR,
            status = TaskStatus.DONE
        )
    }
}

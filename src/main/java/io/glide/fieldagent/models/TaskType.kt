/*
 * Enumerates the five kinds of task and maps each one to an icon and a localized name; Task uses
 * the icon for pins of done tasks and the name in its description.
 */
package io.glide.fieldagent.models

import android.content.Context

import androidx.annotation.DrawableRes

import io.glide.fieldagent.R

enum class TaskType {
    MAINTENANCE_SERVICE,
    REPAIR,
    MOVE_VEHICLE,
    CLEANING,
    CHARGING;

    @DrawableRes
    fun getResId(): Int {
        return when (this) {
            CHARGING -> R.drawable.ic_task_charging
            CLEANING -> R.drawable.ic_task_cleaning
            // MAINTENANCE_SERVICE and REPAIR share this icon, but they keep separate strings in
            // description.
            MAINTENANCE_SERVICE -> R.drawable.ic_task_maintenance_repair
            MOVE_VEHICLE -> R.drawable.ic_task_move
            REPAIR -> R.drawable.ic_task_maintenance_repair
        }
    }

    /**
     * This when is exhaustive, so adding a task type forces a new string here, as it also does in
     * getResId and in Task's pin mapping.
     */
    fun description(context: Context): String {
        return when (this) {
            MAINTENANCE_SERVICE -> context.getString(R.string.task_maintenance)
            REPAIR -> context.getString(R.string.task_repair)
            MOVE_VEHICLE -> context.getString(R.string.task_move)
            CLEANING -> context.getString(R.string.task_clean)
            CHARGING -> context.getString(R.string.task_charge)
        }
    }
}

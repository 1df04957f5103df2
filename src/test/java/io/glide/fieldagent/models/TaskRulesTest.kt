/*
 * Checks Task, Vehicle and related model rules against the app's real resources under Robolectric.
 * It covers marker-icon choice by task status and then task type, the order in which task
 * coordinates are chosen, and text built from string resources. The prebuilt fixtures such as
 * Task.cleaningToDo and Vehicle.zoe are varied with copy.
 */
package io.glide.fieldagent.models

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.test.core.app.ApplicationProvider
import io.glide.fieldagent.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun markerIconFollowsStatusThenType() {
        assertEquals(R.drawable.ic_task_cleaning_pin, Task.cleaningToDo.getMarkerIconResId())
        assertEquals(R.drawable.ic_task_charging_pin_in_progress, Task.chargingInProgress.getMarkerIconResId())
        assertEquals(R.drawable.ic_task_maintenance_repair, Task.repairDone.getMarkerIconResId())
        // Changing type and status together shows that the in-progress move pin is chosen over the
        // cleaning to-do pin.
        val move = Task.cleaningToDo.copy(type = TaskType.MOVE_VEHICLE, status = TaskStatus.IN_PROGRESS)
        assertEquals(R.drawable.ic_task_move_pin_in_progress, move.getMarkerIconResId())
        // markers are drawn from these drawables, which need a size
        val pin = ContextCompat.getDrawable(context, move.getMarkerIconResId())!!
        assertTrue(pin.intrinsicWidth > 0 && pin.intrinsicHeight > 0)
    }

    @Test
    fun vehicleCoordinatesWinOverParking() {
        // This vehicle has no coordinates of its own, so the task's coordinates come from the
        // parking.
        val atParking = Vehicle.zoe.copy(parking = Parking.gramont.copy(coordinates = Coordinates(48.85, 2.35)))
        assertEquals(Coordinates(48.85, 2.35), Task.cleaningToDo.copy(vehicle = atParking).coordinates)
        // Once the vehicle has coordinates of its own, they take precedence over the parking's.
        val located = atParking.copy(coordinates = Coordinates(45.0, 5.0))
        assertEquals(45.0, Task.cleaningToDo.copy(vehicle = located).coordinates!!.latLng.latitude, 0.0)
        // The unmodified fixture has neither vehicle nor parking coordinates, so the result is
        // null.
        assertEquals(null, Task.cleaningToDo.coordinates)
    }

    @Test
    fun descriptionsComeFromResources() {
        // The expected strings are those of the default string resources.
        assertEquals("Renault 001 - Zoe • AB-123-CD", Vehicle.zoe.getPrettyName(context).toString())
        assertEquals("Clean • AB-123-CD", Task.cleaningToDo.description(context))
        assertEquals("Diesel", FuelType.DIESEL.description(context))
        assertEquals(R.drawable.ic_fuel_type_diesel, FuelType.PETROL.resId)
        assertEquals("Automatic", TransmissionType.AUTOMATIC.description(context))
    }
}

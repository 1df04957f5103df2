package io.glide.fieldagent.module.ble.mib

import android.app.Application
import android.app.KeyguardManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import io.glide.fieldagent.bluetoothAndLocationOn
import io.glide.fieldagent.host.Host
import io.glide.fieldagent.models.LocalDatabase
import io.glide.fieldagent.models.TaskQuery
import io.glide.fieldagent.models.TaskStatus
import io.glide.fieldagent.network.ApiService
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** The phone of the MovinBlue tests: a started task of the MovinBlue vehicle, stored as the app does it. */
object MibPhone {
    val context: Application get() = ApplicationProvider.getApplicationContext()

    /** Starts the first waiting task of vehicle-4 on the backend and stores its token; returns the task id. */
    fun startMovinBlueTask(): String = runBlocking {
        Host.install()
        Host.backend.reset()
        val auth = ApiService.logIn("agent@example.com", "agent123").second
        val query = TaskQuery.DEFAULT.copy(vehicleId = "vehicle-4", status = TaskStatus.WAITING_FOR_FIELD_AGENT)
        val started = ApiService.startTask(auth, ApiService.getTasks(auth, query).results.first())
        LocalDatabase.addBluetoothTokenForTask(context, started)
        started.vehicleTask.id
    }

    /** A phone with a secure lock screen, Bluetooth and GPS on, and the location permission. */
    fun ready(secure: Boolean = true) {
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(secure)
        bluetoothAndLocationOn()
    }

    fun idle(seconds: Long = 5) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
}

package io.glide.fieldagent

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import io.glide.fieldagent.host.Host
import io.glide.fieldagent.models.Session
import io.glide.fieldagent.network.ApiService
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (and its clock) until [condition] holds, as time passes on a phone. */
fun waitFor(timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}

/** A session from the stand-in backend's seeded field agent, through the app's own log-in call. */
fun agentSession(): Session = runBlocking {
    Host.backend.reset()
    val (user, token) = ApiService.logIn(email = "agent@example.com", password = "agent123")
    Session(backUser = user, authToken = token)
}

/** The phone's Bluetooth and GPS on, with the location permission granted. */
fun bluetoothAndLocationOn() {
    val context = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    shadowOf(context.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
}

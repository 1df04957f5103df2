/*
 * Opens the Invers unlock and lock activities as MapScreen would, against a box placed through
 * Host, then advances the main looper's clock with pass() so that scanning, connection and
 * commands can run. The assertions read both sides: the box's doorsLocked, immobilized and sensors
 * fields, and the views the activity shows. Each test starts from Host.install with Bluetooth, GPS
 * and the location permission on. Tasks come either from the backend with its stored Bluetooth
 * token, or from storeToken with hand-picked token values for the failure cases.
 */
package io.glide.fieldagent.module.ble.invers

import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import io.glide.fieldagent.R
import io.glide.fieldagent.bluetoothAndLocationOn
import io.glide.fieldagent.host.Host
import io.glide.fieldagent.models.BluetoothToken
import io.glide.fieldagent.models.LocalDatabase
import io.glide.fieldagent.models.PageRequest
import io.glide.fieldagent.models.StartedTask
import io.glide.fieldagent.models.Task
import io.glide.fieldagent.models.TaskQuery
import io.glide.fieldagent.network.ApiService
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** B1 and B2 as MapScreen starts them for a task with a stored Bluetooth token, against the stand-in box. */
@RunWith(RobolectricTestRunner::class)
class BleJourneyTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun phoneWithBluetoothAndLocationOn() {
        // Runs before each test, ahead of bluetoothAndLocationOn, so every test starts from
        // freshly installed host state.
        Host.install()
        bluetoothAndLocationOn()
    }

    @Test
    fun unlockOpensTheCarAndReleasesItsImmobilizer() {
        // The box is placed before the screen opens, so it is there when the screen looks for it.
        val box = Host.placeInversBox("vehicle-2")
        val screen = open(BleUnlockActivity::class.java, taskOf("vehicle-2"))
        // Eight seconds of main-looper time for the connection and the unlock sequence to run.
        pass(8)
        assertFalse(box.doorsLocked)
        assertFalse(box.immobilized)
        assertEquals("Vehicle unlocked", screen.text(R.id.ble_connection_tv_success))
        assertTrue(screen.view<View>(R.id.ble_connection_view_success).isShown)
    }

    @Test
    fun lockIsOfferedOnceTheChecksPassThenLocksTheCar() {
        // Doors unlocked and immobilizer released, with sensors[3] at a value that fails the doors
        // check.
        val box = Host.placeInversBox("vehicle-2").apply { doorsLocked = false; immobilized = false; sensors[3] = 2 }
        val screen = open(BleLockActivity::class.java, taskOf("vehicle-2"), lockOnly = true)
        pass(3)
        val lock = screen.view<Button>(R.id.btn_lock_and_finish)
        assertTrue(screen.view<View>(R.id.view_ble_checks).isShown)
        assertEquals(R.drawable.ic_error_outline, screen.icon(R.id.iv_doors))
        assertEquals(R.drawable.ic_success_outline, screen.icon(R.id.iv_engine))
        // The lock button stays disabled while any check fails.
        assertFalse(lock.isEnabled)

        box.sensors[3] = 1 // the agent closes the door
        // The box reports the new sensor value to the connected screen.
        box.sensorsChanged()
        // The doors check turns green only after the pushed update has been processed.
        pass(2)
        assertEquals(R.drawable.ic_success_outline, screen.icon(R.id.iv_doors))
        assertTrue(lock.isEnabled)
        lock.performClick()
        pass(3)
        assertTrue(box.doorsLocked)
        assertTrue(box.immobilized)
        assertEquals("Vehicle locked", screen.text(R.id.ble_connection_tv_success))
        assertTrue(screen.view<View>(R.id.ble_connection_view_success).isShown)
    }

    @Test
    fun scooterUnlocksWithItsSequenceAndLocksAfterItsOwnChecks() {
        val box = Host.placeInversBox("vehicle-3", scooter = true)
        val task = taskOf("vehicle-3")
        // Unlocks first, then closes the screen so the lock screen opens on a box that is already
        // unlocked.
        open(BleUnlockActivity::class.java, task).also { pass(10) }.finish()
        assertFalse(box.doorsLocked)
        assertFalse(box.immobilized)

        val screen = open(BleLockActivity::class.java, task, lockOnly = true)
        pass(3)
        // The scooter lock screen shows its own checks: helmet and handlebar, with no key row, and
        // the doors row reads as the top case.
        assertTrue(screen.view<View>(R.id.layout_helmet).isShown)
        assertTrue(screen.view<View>(R.id.layout_handdlebar).isShown)
        assertFalse(screen.view<View>(R.id.layout_key).isShown)
        assertEquals("Top case closed", screen.text(R.id.tv_doors))
        screen.view<Button>(R.id.btn_lock_and_finish).performClick()
        pass(3)
        assertTrue(box.doorsLocked)
        assertTrue(box.immobilized)
    }

    @Test
    fun aWrongSessionKeyEndsInTheFailureState() {
        val box = Host.placeInversBox("vehicle-2")
        val token = Host.backend.getBluetoothToken("vehicle-2")!!
        // A real token from the backend with a session key that does not belong to it; the box
        // must stay locked and immobilized.
        val screen = open(BleUnlockActivity::class.java, storeToken(token.get("token").asString, "AAAAAAAAAAAAAAAAAAAAAAAAAAA="))
        pass(10)
        assertTrue(box.doorsLocked)
        assertTrue(box.immobilized)
        screen.assertFailureWithRetry()
    }

    @Test
    fun aBoxOutOfReachOrRejectingTheTokenEndsInTheFailureStateAndRetryReachesIt() {
        val token = Host.backend.getBluetoothToken("vehicle-2")!!
        // No box has been placed yet, so the scan cannot find it.
        val outOfReach = open(BleUnlockActivity::class.java, storeToken(token.get("token").asString, token.get("sessionKey").asString))
        pass(11)
        outOfReach.assertFailureWithRetry()

        val box = Host.placeInversBox("vehicle-2")
        // Retry on the same screen must reach the box that has been placed in the meantime.
        outOfReach.view<Button>(R.id.ble_connection_btn).performClick()
        pass(8)
        assertFalse(box.immobilized)
        assertEquals("Vehicle unlocked", outOfReach.text(R.id.ble_connection_tv_success))
        outOfReach.finish()

        // The box is put back to immobilized so the next attempt's effect, or lack of one, can be
        // seen.
        box.immobilized = true
        // The token is not the backend's for this box, so the box must refuse it and stay
        // immobilized.
        val rejected = open(BleUnlockActivity::class.java, storeToken("Zm9yZ2VkIHRva2VuIGZvciBhbm90aGVyIGJveCE=", token.get("sessionKey").asString))
        pass(8)
        assertTrue(box.immobilized)
        rejected.assertFailureWithRetry()
    }

    @Test
    fun theBoxsStatusAndDataStayInsideTheApp() {
        Host.placeInversBox("vehicle-2")
        open(BleUnlockActivity::class.java, taskOf("vehicle-2"))
        // Its actions decide which sent broadcasts count as the app's own GATT updates.
        val gatt = BleConstants.makeGattUpdateIntentFilter()
        val receivers = shadowOf(context).registeredReceivers.filter { it.intentFilter.hasAction(BluetoothLeService.ACTION_STATUS_1_AVAILABLE) }
        assertTrue(receivers.isNotEmpty())
        // Every receiver for the status action must be registered as not exported.
        assertTrue(receivers.all { it.flags and Context.RECEIVER_NOT_EXPORTED != 0 })
        pass(8)
        // The adapter state action is left out of the app's own broadcasts even when the filter
        // lists it.
        val sent = shadowOf(context).broadcastIntents.filter { it.action != null && it.action != BluetoothAdapter.ACTION_STATE_CHANGED && gatt.hasAction(it.action) }
        assertTrue(sent.any { it.action == BluetoothLeService.ACTION_STATUS_1_AVAILABLE })
        // Each GATT broadcast must be addressed to the app's own package; the action doubles as
        // the failure message.
        sent.forEach { assertEquals(it.action, context.packageName, it.`package`) }
    }

    @Test
    fun unlockStartsOnceBluetoothIsTurnedOn() {
        val box = Host.placeInversBox("vehicle-2")
        // Bluetooth is off when the screen opens, so the screen must wait.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val screen = open(BleUnlockActivity::class.java, taskOf("vehicle-2"))
        pass(1)
        assertEquals(context.getString(R.string.ble_unlock_enable_ble), screen.text(R.id.ble_connection_tv_title))
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // The STATE_ON broadcast is what lets the waiting screen carry on with the unlock.
        context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        pass(8)
        assertFalse(box.immobilized)
        assertEquals("Vehicle unlocked", screen.text(R.id.ble_connection_tv_success))
    }

    /**
     * The failure view with its details text and a Retry button, the end state shared by every
     * failure path.
     */
    private fun Activity.assertFailureWithRetry() {
        assertTrue(view<View>(R.id.ble_connection_view_failure).isShown)
        assertEquals("The vehicle could not be reached over Bluetooth.", text(R.id.ble_connection_tv_details))
        assertEquals("Retry", text(R.id.ble_connection_btn))
    }

    /**
     * A task of the vehicle from the backend, with the vehicle's Bluetooth token stored in Room as the map's
     * Start stores it.
     */
    private fun taskOf(vehicleId: String): Task = runBlocking {
        val (_, authToken) = ApiService.logIn("agent@example.com", "agent123")
        // The first page of up to 20 tasks, filtered to the vehicle; the first result is used.
        val query = TaskQuery.DEFAULT.copy(page = PageRequest(1, 20), vehicleId = vehicleId)
        val task = ApiService.getTasks(authToken, query).results.first()
        // The backend hands back the token as JSON, which Gson turns into the BluetoothToken that
        // gets stored.
        val bluetoothToken = Gson().fromJson(Host.backend.getBluetoothToken(vehicleId), BluetoothToken::class.java)
        LocalDatabase.addBluetoothTokenForTask(context, StartedTask(task, bluetoothToken))
        task
    }

    /** Stores a Bluetooth token for a task of vehicle-2's box, with the given token and session key. */
    private fun storeToken(token: String, sessionKey: String): Task {
        // nanoTime keeps each call's task id distinct, so each call's stored token is kept apart
        // from the others.
        val task = Task.cleaningToDo.copy(id = "task-ble-${System.nanoTime()}")
        LocalDatabase.addBluetoothTokenForTask(context, StartedTask(task, BluetoothToken("INVERS-EF456GH", token, sessionKey, null)))
        return task
    }

    /** Opens the screen with the extras that MapScreen's bleLock / bleUnlock put. */
    private fun open(screen: Class<out Activity>, task: Task, lockOnly: Boolean = false): Activity {
        val intent = Intent(context, screen)
            .putExtra("taskId", task.id)
            .putExtra("vehicleName", task.vehicle.name)
            .putExtra("isElectric", task.vehicle.isElectric)
            .putExtra("isScooter", task.vehicle.isScooter)
        // lock_only is added only when asked for; otherwise the intent carries no such extra.
        if (lockOnly) intent.putExtra("lock_only", true)
        // setup() drives the activity through creation to the resumed state before it is returned.
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    /**
     * Advances the main looper's clock by the given seconds and runs everything that falls due.
     */
    private fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun <T : View> Activity.view(id: Int): T = findViewById<T>(id)!!

    private fun Activity.text(id: Int) = view<TextView>(id).text.toString()

    /**
     * Gives the drawable resource id the ImageView was last set from, for comparison with
     * R.drawable ids.
     */
    private fun Activity.icon(id: Int) = shadowOf(view<ImageView>(id).drawable).createdFromResId
}

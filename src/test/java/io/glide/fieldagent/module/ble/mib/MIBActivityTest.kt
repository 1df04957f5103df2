/*
 * Drives MIBActivity through unlock, lock and failure paths, with the app's MIB listener answering
 * against a car placed on the test host. Each test starts from a task whose token is already
 * marked downloaded, on a phone made ready by MibPhone. Tests launch the screen with the same
 * extras the map screen sends, let the main looper run for a few simulated seconds, then read
 * views and the listener's lock state. Some change the car or the Bluetooth state mid-test to
 * check how the screen reacts.
 */
package io.glide.fieldagent.module.ble.mib

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import com.movinblue.sdk.MIBVehicle
import io.glide.fieldagent.R
import io.glide.fieldagent.host.Host
import io.glide.fieldagent.models.LocalDatabase
import io.glide.fieldagent.module.ble.mib.MibPhone.context
import io.glide.fieldagent.module.ble.mib.MibPhone.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MIBActivityTest {
    private lateinit var taskId: String

    @Before
    fun setUp() {
        // Resets the backend, starts the waiting task of vehicle-4, and stores its token.
        taskId = MibPhone.startMovinBlueTask()
        // the key was downloaded (MIBInitActivity's job)
        val token = LocalDatabase.getBluetoothTokenForTask(context, taskId)!!
        token.downloaded = true
        LocalDatabase.updateBluetoothToken(context, token)
        MibPhone.ready()
        // Makes vehicle-4 reachable; calling it again replaces the state the car reports, as the
        // engine and toggle tests do.
        Host.placeMovinBlueCar("vehicle-4")
    }

    // the extras of MapScreen's bleLock / bleUnlock
    private fun launch(action: String) = ActivityScenario.launch<MIBActivity>(
        Intent(context, MIBActivity::class.java).putExtra("taskId", taskId).putExtra("vehicleName", "Citroen C3")
            .putExtra("isElectric", false).putExtra("isScooter", false).putExtra("pendingTaskAction", action)
            .putExtra("lock_only", action == "lock")
    )

    /**
     * onActivity runs the getter on the main thread and returns after it, so the value is set when
     * read; the !! fails the test if the getter gave null.
     */
    private fun <T> ActivityScenario<MIBActivity>.read(id: Int, get: (View) -> T): T {
        var value: T? = null
        onActivity { value = get(it.requireViewById(id)) }
        return value!!
    }

    private fun ActivityScenario<MIBActivity>.text(id: Int) = read(id) { (it as TextView).text.toString() }

    /**
     * This is the state the SDK reported to the app's listener singleton, not what the screen
     * shows.
     */
    private fun carLockState() = MIBGlobalListener.getInstance().currentTaskVehicle.mibLockState

    @Test
    fun unlockIsSentOnceTheCarIsReadyAndEndsOnSuccess() {
        launch("unlock").use { scenario ->
            idle()
            // The default five-second idle gives the connection, the unlock and its answer time to
            // finish.
            assertEquals(View.VISIBLE, scenario.read(R.id.ble_connection_view_success) { it.visibility })
            assertEquals(context.getString(R.string.unlocked_success), scenario.text(R.id.ble_connection_tv_success))
            assertEquals(MIBVehicle.LockState.UNLOCKED, carLockState())
        }
    }

    @Test
    fun lockShowsTheChecksThenLocksFromItsButton() {
        launch("lock").use { scenario ->
            idle()
            assertEquals(View.VISIBLE, scenario.read(R.id.layout_ble_check_and_lock) { it.visibility })
            for (check in listOf(R.id.iv_engine, R.id.iv_key)) {
                // createdFromResId tells which drawable each check was given.
                assertEquals(R.drawable.ic_success_outline, scenario.read(check) { shadowOf((it as ImageView).drawable).createdFromResId })
            }
            scenario.onActivity { it.requireViewById<Button>(R.id.btn_lock_and_finish).performClick() }
            idle()
            assertEquals(context.getString(R.string.locked_success), scenario.text(R.id.ble_connection_tv_success))
            assertEquals(MIBVehicle.LockState.LOCKED, carLockState())
        }
    }

    @Test
    fun engineOnRefusalShowsItsDialog() {
        launch("lock").use { scenario ->
            idle()
            scenario.onActivity {
                // Placed inside onActivity after the checks showed and before the click, so only
                // the lock command meets the running engine.
                Host.placeMovinBlueCar("vehicle-4", ignitionOn = true) // started after the checks showed
                it.requireViewById<Button>(R.id.btn_lock_and_finish).performClick()
            }
            idle()
            assertEquals(View.VISIBLE, scenario.read(R.id.ble_connection_view_failure) { it.visibility })
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(context.getString(R.string.vehicle_lock_error_engine_on), shadowOf(dialog).message.toString())
        }
    }

    @Test
    fun missingLockScreenOrBluetoothIsReported() {
        MibPhone.ready(secure = false)
        launch("unlock").use { scenario ->
            idle(1)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(context.getString(R.string.missing_device_auth_method), shadowOf(dialog).message.toString())
            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
            // Confirming the dialog closes the screen instead of going on.
            scenario.onActivity { assertTrue(it.isFinishing) }
        }

        MibPhone.ready()
        // The lock screen is secure again but Bluetooth is off, so the screen must ask for it and
        // wait.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        launch("unlock").use { scenario ->
            idle()
            assertEquals(context.getString(R.string.ble_unlock_enable_ble), scenario.text(R.id.ble_connection_tv_title))
            // Bluetooth comes on: the scan starts and the unlock goes through
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
            // The adapter is enabled and the STATE_ON broadcast sent, both of which the screen can
            // react to.
            context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
            idle()
            assertEquals(context.getString(R.string.unlocked_success), scenario.text(R.id.ble_connection_tv_success))
        }
    }

    @Test
    fun theChecksComeBackWhenTheCarIsReadyAgainAfterBluetoothWasToggled() {
        launch("lock").use { scenario ->
            idle()
            val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
            for (state in listOf(BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON)) {
                adapter.setEnabled(state == BluetoothAdapter.STATE_ON)
                context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
                // Each state gets one second of idle, so the screen handles off before on.
                idle(1)
            }
            // After the toggle the checks are hidden until the car reports again.
            assertEquals(View.GONE, scenario.read(R.id.layout_ble_check_and_lock) { it.visibility })
            Host.placeMovinBlueCar("vehicle-4") // the car reports again
            idle()
            assertEquals(View.VISIBLE, scenario.read(R.id.layout_ble_check_and_lock) { it.visibility })
            scenario.onActivity { it.requireViewById<Button>(R.id.btn_lock_and_finish).performClick() }
            idle()
            assertEquals(MIBVehicle.LockState.LOCKED, carLockState())
        }
    }
}

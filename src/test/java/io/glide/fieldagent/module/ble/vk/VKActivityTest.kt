/*
 * Runs VKActivity's lock and unlock over BLE through the SDK's VirtualKeyManager against a
 * VirtualKeyCar placed on the test host. Before each test the task is started, its right
 * downloaded, and only then the car placed. Tests open the screen with the map screen's extras,
 * wait for views or car state with waitFor, then check both the screen and the car. One test
 * covers the proximity path with no screen open, through VKReceiver, the app's notification
 * factory and the pending unlock. After each test the right is deleted and the service left idle,
 * since the service outlives the test.
 */
package io.glide.fieldagent.module.ble.vk

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.bluetooth.BluetoothAdapter
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import fr.pelderio.sop.vk.VirtualKeyManager
import io.glide.fieldagent.R
import io.glide.fieldagent.bluetoothAndLocationOn
import io.glide.fieldagent.host.Host
import io.glide.fieldagent.host.KeyServer
import io.glide.fieldagent.host.VirtualKeyCar
import io.glide.fieldagent.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** V4 and V5: lock and unlock over BLE through VKActivity and the SDK's service, against the stand-in car, with the right downloaded first. */
@RunWith(RobolectricTestRunner::class)
class VKActivityTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private lateinit var taskId: String
    private lateinit var car: VirtualKeyCar

    @Before
    fun downloadedRightAndCarNearby() {
        Host.install()
        bluetoothAndLocationOn()
        // The task must exist before its right can be downloaded, and the right before the car is
        // placed.
        taskId = startVirtualKeyTask(context)
        downloadRight(context, taskId)
        car = Host.placeVirtualKeyCar("vehicle-5")
    }

    /** The SDK's service outlives a test like the app's process: the right goes while this test's Bluetooth is still up. */
    @After
    fun deleteTheRight() {
        VirtualKeyManager.getInstance().deleteRight("drive-key-vehicle-5")
        // Deletion goes through the service, so the test waits until no keys of the right remain.
        waitFor { keysOfRight("drive-key-vehicle-5") == 0 }
        // the key is gone once the service has begun; its car-lost broadcast comes after
        serviceIdle()
    }

    @Test
    fun unlockProvisionsTheCarUnlocksItAndEnablesDrivingInTheStartArea() {
        val screen = open("unlock")
        waitFor { screen.view<View>(R.id.ble_connection_view_success).isShown }
        assertTrue(car.bonded)
        // Unlocking also enables driving; both are checked on the car itself, not only on the
        // screen.
        assertFalse(car.doorsLocked)
        assertTrue(car.driveEnabled)
        assertEquals(context.getString(R.string.unlocked_success), screen.text(R.id.ble_connection_tv_success))
    }

    @Test
    fun lockShowsTheChecksThenLocksTheCar() {
        // The car starts unlocked so that the lock visibly changes its state.
        car.doorsLocked = false
        val screen = open("lock")
        waitFor { screen.view<View>(R.id.layout_ble_check_and_lock).isShown }
        assertEquals(context.getString(R.string.lock), screen.text(R.id.btn_lock_and_finish))
        screen.view<Button>(R.id.btn_lock_and_finish).performClick()
        waitFor { screen.view<View>(R.id.ble_connection_view_success).isShown }
        assertTrue(car.doorsLocked)
        assertEquals(context.getString(R.string.locked_success), screen.text(R.id.ble_connection_tv_success))
    }

    @Test
    fun theChecksStayWhenTheAgentLeavesTheAppBrieflyAndComesBack() {
        car.doorsLocked = false
        val controller = Robolectric.buildActivity(VKActivity::class.java, intent("lock")).setup()
        val screen = controller.get()
        waitFor { screen.view<View>(R.id.layout_ble_check_and_lock).isShown }
        // the agent leaves once the phone has provisioned the car, whose last step is the bond
        waitFor { car.bonded }
        controller.pause().stop()
        waitFor { !car.connected }
        controller.restart().resume()
        // Checked right after resume, without waiting, so the checks must survive the stop rather
        // than be rebuilt on reconnection.
        assertTrue(screen.view<View>(R.id.layout_ble_check_and_lock).isShown)
        // The lock is sent only once the car is connected again.
        waitFor { car.connected }
        screen.view<Button>(R.id.btn_lock_and_finish).performClick()
        waitFor { screen.view<View>(R.id.ble_connection_view_success).isShown }
        assertTrue(car.doorsLocked)
    }

    @Test
    fun aProvisionedPhoneComesBackWithoutUploadingItsTokenAgain() {
        KeyServer.logs.clear()
        val unlock = Robolectric.buildActivity(VKActivity::class.java, intent("unlock")).setup()
        waitFor { unlock.get().view<View>(R.id.ble_connection_view_success).isShown }
        unlock.pause().stop().destroy()
        waitFor { !car.connected }
        val screen = open("lock")
        waitFor { screen.view<View>(R.id.layout_ble_check_and_lock).isShown }
        screen.view<Button>(R.id.btn_lock_and_finish).performClick()
        waitFor { screen.view<View>(R.id.ble_connection_view_success).isShown }
        assertTrue(car.doorsLocked)
        // Over both visits the car took the token once, so the second connection reused the
        // provisioning.
        assertEquals(1, car.tokensTaken)
        // the first visit's profile went with its connection: up to the lock's own log, no false security failure
        waitFor { KeyServer.logs.any { it.body["type"] == "SpCmdRsp" && "\"LOCK\"" in it.body["parameters"] as String } }
        // Waiting for the lock's response log first means any security log from the second visit
        // would already be recorded.
        assertFalse(KeyServer.logs.any { it.body["type"] == "SpSecurity" })
    }

    @Test
    fun aCommandTheCarRefusesShowsTheFailureState() {
        car.doorsLocked = false
        // An open door makes the car refuse the lock, and the doors stay unlocked.
        car.doorOpen = true
        val screen = open("lock")
        waitFor { screen.view<View>(R.id.layout_ble_check_and_lock).isShown }
        screen.view<Button>(R.id.btn_lock_and_finish).performClick()
        waitFor { screen.view<View>(R.id.ble_connection_view_failure).isShown }
        assertFalse(car.doorsLocked)
    }

    /** V5, with no screen open: the car found by the service's scan, as a phone in the pocket would. */
    @Test
    fun proximityReachesVKReceiverTheServiceNotifiesWithTheAppsFactoryAndThePendingUnlockRuns() {
        var found: Intent? = null
        waitFor {
            // The service's scan finds the car on its own; the last matching broadcast is kept.
            found = shadowOf(context).broadcastIntents.lastOrNull { it.action == VirtualKeyManager.ACTION_CAR_IN_PROXIMITY }
            found != null
        }
        assertEquals(car.vin, found!!.getStringExtra(VirtualKeyManager.EXTRA_CAR_NAME))
        // VKReceiver must be declared in the manifest for this action, since no screen is open to
        // register it.
        assertTrue(context.packageManager.queryBroadcastReceivers(found!!, 0).any { it.activityInfo.name == VKReceiver::class.java.name })
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(notifications.any {
            it.channelId == VKNotificationFactory.DEFAULT_CHANNEL_ID && it.extras.getString(Notification.EXTRA_TEXT) == context.getString(R.string.vk_notif_text)
        })

        // Sending the pending intent for the car's id runs the unlock with no activity involved.
        VirtualKeyManager.getInstance().getPendingUnlockIntent(0, found!!.getStringExtra(VirtualKeyManager.EXTRA_CAR_ID)).send()
        waitFor { !car.doorsLocked }
        assertTrue(car.driveEnabled)
    }

    @Test
    fun aDeclinedBluetoothRequestIsNotShownAgainOnEveryResume() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val controller = Robolectric.buildActivity(VKActivity::class.java, intent("lock")).setup()
        val screen = shadowOf(controller.get())
        // nextStartedActivity removes each intent it returns, so each call counts only requests
        // made since the previous one.
        fun enableRequests() = generateSequence { screen.nextStartedActivity }.count { it.action == BluetoothAdapter.ACTION_REQUEST_ENABLE }
        assertEquals(1, enableRequests())
        // the user declines: the screen comes back with Bluetooth still off
        controller.pause().resume()
        // After a decline, pausing and resuming must not ask again.
        assertEquals(0, enableRequests())
        controller.pause().stop().destroy()
        // Bluetooth is turned back on for deleteTheRight, which runs after this test.
        bluetoothAndLocationOn()
    }

    /** Opens the screen with the extras that MapScreen's bleLock / bleUnlock put. */
    private fun open(action: String): Activity = Robolectric.buildActivity(VKActivity::class.java, intent(action)).setup().get()

    private fun intent(action: String) = Intent(context, VKActivity::class.java).putExtra("taskId", taskId)
        .putExtra("vehicleName", "Renault Megane").putExtra("pendingTaskAction", action)

    /**
     * The !! fails the test at once if the screen lacks the view.
     */
    private fun <T : View> Activity.view(id: Int): T = findViewById<T>(id)!!

    private fun Activity.text(id: Int) = view<TextView>(id).text.toString()
}

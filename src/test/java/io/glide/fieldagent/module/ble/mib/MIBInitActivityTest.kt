/*
 * Checks MIBInitActivity, which downloads the task's key and marks the stored token downloaded.
 * Each test starts a fresh task and clears the listener singleton by reflection, so nothing seen
 * in an earlier test carries over. The success test follows the progress text to the end. The
 * others withhold one requirement at a time (secure lock screen, network, location permission) and
 * read the message shown. Two more check that the screen's broadcasts stay inside the app and that
 * the download also works with SDK_INT set to API 32.
 */
package io.glide.fieldagent.module.ble.mib

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.test.core.app.ActivityScenario
import io.glide.fieldagent.R
import io.glide.fieldagent.models.LocalDatabase
import io.glide.fieldagent.module.ble.mib.MibPhone.context
import io.glide.fieldagent.module.ble.mib.MibPhone.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MIBInitActivityTest {
    private lateinit var taskId: String

    @Before
    fun setUp() {
        taskId = MibPhone.startMovinBlueTask()
        // a new process: the listener singleton forgets the key user and TA it saw in an earlier test
        MIBGlobalListener::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun launch() = ActivityScenario.launch<MIBInitActivity>(Intent(context, MIBInitActivity::class.java).putExtra("taskId", taskId))

    private fun ActivityScenario<MIBInitActivity>.progressText(): String {
        var text = ""
        onActivity { text = it.requireViewById<TextView>(R.id.tv_progress).text.toString() }
        return text
    }

    @Test
    fun downloadsTheKeyWithProgressThenMarksItDownloaded() {
        MibPhone.ready()
        launch().use { scenario ->
            val percentages = mutableListOf<String>()
            // The watcher is attached before idling, so each percentage the download writes is
            // recorded, not only the last one.
            scenario.onActivity { a -> a.requireViewById<TextView>(R.id.tv_ta_percentage).doAfterTextChanged { percentages += it.toString() } }
            idle()
            assertTrue(percentages.toString(), percentages.containsAll(listOf("25%", "50%", "75%", "100%")))
            assertEquals(context.getString(R.string.download_key_success), scenario.progressText())
        }
        // Read after the scenario closes, so the flag is stored, not only held by the screen.
        assertTrue(LocalDatabase.getBluetoothTokenForTask(context, taskId)!!.downloaded)
    }

    @Test
    fun missingLockScreenNetworkOrLocationShowsItsMessage() {
        MibPhone.ready(secure = false)
        launch().use { assertEquals(context.getString(R.string.missing_device_auth_method), it.progressText()) }

        MibPhone.ready()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetworkInfo
        // The previous network is kept so it can be restored for the location case that follows.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        launch().use { assertEquals(context.getString(R.string.error_network_required), it.progressText()) }
        shadowOf(connectivity).setActiveNetworkInfo(network)

        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        launch().use { scenario ->
            scenario.onActivity { a ->
                val request = shadowOf(a).lastRequestedPermission
                // Answers the screen's own last request with a denial, as the user would in the
                // system dialog.
                a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            }
            idle(1)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(context.getString(R.string.accept_authorizations), shadowOf(dialog).message.toString())
        }
        // None of the three failures marks the token downloaded.
        assertFalse(LocalDatabase.getBluetoothTokenForTask(context, taskId)!!.downloaded)
    }

    @Test
    fun onlyTheAppsOwnBroadcastsReachTheScreen() {
        MibPhone.ready()
        launch().use {
            val receivers = shadowOf(context).registeredReceivers.filter { it.intentFilter.hasAction(MIBConfig.MIB_ACTION_LIB_INIT_SUCCESS) }
            assertTrue(receivers.isNotEmpty())
            // Every receiver for the init-success action is registered not exported, so other apps
            // cannot send it.
            assertTrue(receivers.all { it.flags and Context.RECEIVER_NOT_EXPORTED != 0 })
            // and the key download's progress and result go to this app alone
            idle()
            val sent = shadowOf(context).broadcastIntents.filter { it.action.orEmpty().startsWith("io.glide.fieldagent.ACTION_MIB") }
            assertTrue(sent.any { it.action == MIBConfig.MIB_ACTION_LIB_INIT_SUCCESS })
            // Every MIB broadcast the app sent names this package, so no other app receives it.
            sent.forEach { assertEquals(it.action, context.packageName, it.`package`) }
        }
    }

    @Test
    fun theKeyDownloadsBelowAndroid13Too() {
        MibPhone.ready()
        // the install grants the app what its manifest asks for
        val requested = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!
        // Granting everything the manifest requests matches an install below Android 13, where no
        // runtime prompt is used here.
        shadowOf(context).grantPermissions(*requested)
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S_V2)
        try {
            launch().use { idle(); assertEquals(context.getString(R.string.download_key_success), it.progressText()) }
        } finally {
            // SDK_INT is static, so it is restored even when the test fails, keeping later tests
            // on the real level.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}

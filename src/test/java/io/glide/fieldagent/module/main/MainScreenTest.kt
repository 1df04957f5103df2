package io.glide.fieldagent.module.main

import android.Manifest
import android.app.Application
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.core.content.ContextCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.AppNotIdleException
import androidx.test.espresso.IdlingPolicies
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import io.glide.fieldagent.R
import io.glide.fieldagent.agentSession
import io.glide.fieldagent.host.Host
import io.glide.fieldagent.models.Session
import fr.pelderio.sop.vk.VirtualKeyManager
import io.glide.fieldagent.models.LocalDatabase
import io.glide.fieldagent.models.StartedTask
import io.glide.fieldagent.models.SystemType
import io.glide.fieldagent.models.Task
import io.glide.fieldagent.module.ble.invers.BleUnlockActivity
import io.glide.fieldagent.module.login.LogInActivity
import io.glide.fieldagent.network.ApiService
import io.glide.fieldagent.util.Preferences
import io.glide.fieldagent.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class MainScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var session: Session
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun launch(prepare: () -> Unit = {}): ActivityScenario<MainActivity> {
        IdlingPolicies.setMasterPolicyTimeout(10, TimeUnit.SECONDS)
        session = agentSession()
        prepare()
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java).putExtra(MainActivity.SESSION, session))
        until { onMap(map()) >= 3 + 20 } // the list may already have asked for its second page
        return scenario
    }

    /** How many tasks the map shows: a marker per task, or a cluster counting them. */
    private fun onMap(map: GoogleMap) = map.markers.sumOf { if (it.snippet != null) 1 else it.contentDescription!!.toInt() }

    /** Rows of the vehicle with this plate in the "in progress" section, above the "to do" header. */
    private fun inProgressRows(plate: String): Int {
        expandList()
        compose.onNode(hasScrollAction()).performScrollToIndex(0)
        val toDo = compose.onAllNodesWithText("TASKS TO DO").fetchSemanticsNodes().first().boundsInRoot.top
        return compose.onAllNodesWithText(plate).fetchSemanticsNodes().count { it.boundsInRoot.top < toDo }
    }

    private fun expandList() {
        val sheet = SemanticsMatcher.keyIsDefined(SemanticsActions.Expand)
        if (compose.onAllNodes(sheet).fetchSemanticsNodes().isNotEmpty()) compose.onNode(sheet).performSemanticsAction(SemanticsActions.Expand)
        until { compose.onNode(hasScrollAction()).fetchSemanticsNode().boundsInRoot.top < 300 }
    }

    /** Whether one of these nodes is on screen; a row the list keeps composed but unplaced has empty bounds. */
    private fun SemanticsNodeInteractionCollection.onScreen() = fetchSemanticsNodes().any { !it.boundsInRoot.isEmpty }

    private fun loading() = compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).onScreen()

    private fun map(): GoogleMap {
        var map: GoogleMap? = null
        scenario.onActivity { it.findViewById<MapView>(R.id.map)!!.getMapAsync { ready -> map = ready } }
        until { map != null }
        return map!!
    }

    private fun tap(map: GoogleMap, position: LatLng) {
        val point = map.projection.toScreenLocation(position)
        scenario.onActivity {
            val view = it.findViewById<MapView>(R.id.map)!!
            val time = SystemClock.uptimeMillis()
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x.toFloat(), point.y - 8f, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, point.x.toFloat(), point.y - 8f, 0))
        }
    }

    private fun marker(map: GoogleMap, taskId: String): Marker? = map.markers.find { it.snippet == taskId }

    private fun centre(bitmap: Bitmap) = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)

    private fun centreOf(drawable: Int): Int {
        val d = ContextCompat.getDrawable(app, drawable)!!
        val bitmap = Bitmap.createBitmap(d.intrinsicWidth, d.intrinsicHeight, Bitmap.Config.ARGB_8888)
        d.setBounds(0, 0, d.intrinsicWidth, d.intrinsicHeight)
        d.draw(Canvas(bitmap))
        return centre(bitmap)
    }

    private fun lastLocation(latitude: Double, longitude: Double) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
    }

    /** Waits as [waitFor] does, with Compose's frames going on meanwhile; while a spinner keeps Compose busy, not yet. */
    private fun until(condition: () -> Boolean) = waitFor {
        try {
            compose.mainClock.advanceTimeBy(100)
            condition()
        } catch (busy: AppNotIdleException) {
            false
        }
    }

    /** The next activity this one started that matches, skipping others (such as permission requests). */
    private fun started(matches: (Intent) -> Boolean): Intent {
        var found: Intent? = null
        until {
            scenario.onActivity { while (found == null) found = (shadowOf(it).nextStartedActivity ?: break).takeIf(matches) }
            found != null
        }
        return found!!
    }

    /** Runs [whileHeld] while the backend holds its answers (a slow network), then lets them go. */
    private fun heldBackend(whileHeld: () -> Unit) {
        val gate = CountDownLatch(1)
        Host.backend.gate = gate
        try {
            whileHeld()
        } finally {
            Host.backend.gate = null
            gate.countDown()
        }
    }

    /** Runs [whileDown] while the backend answers [outage] ("drop" or "html"), then brings it back. */
    private fun backendDown(outage: String, whileDown: () -> Unit) {
        Host.backend.outage = outage
        try {
            whileDown()
        } finally {
            Host.backend.outage = null
        }
    }

    /** Whether the text is on the screen; a moment when Compose is busy counts as not yet. */
    private fun shown(text: String, substring: Boolean = false) = try {
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    } catch (busy: AppNotIdleException) {
        false
    }

    @Test
    fun mapMarksEachTaskByTypeAndStatusClustersAndSelectsByTap() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        lastLocation(48.8401, 2.3790) // the scooter's street (vehicle-3)
        // the scooter's fourth task, on the list's second page, is done: its three others stay single markers
        launch {
            val task = com.google.gson.Gson().fromJson(Host.backend.getTask("task-21"), Task::class.java)
            runBlocking { ApiService.endTask(session.authToken, ApiService.startTask(session.authToken, task).vehicleTask) }
        }.use {
            val map = map()
            // every page in, whether or not the list had already asked for the second one
            compose.onNode(hasScrollAction()).performScrollToIndex(3 + 20 + 1)
            until { onMap(map) == 3 + 23 }
            until { marker(map, "task-09") != null }
            assertEquals(16f, map.cameraPosition.zoom)
            assertEquals(centreOf(R.drawable.ic_task_charging_pin), centre(marker(map, "task-03")!!.icon.bitmap))
            assertEquals(centreOf(R.drawable.ic_task_maintenance_repair_pin), centre(marker(map, "task-09")!!.icon.bitmap))

            // the scooter's three tasks share its spot: a tap there selects the one drawn on top, the last added (task-15)
            tap(map, marker(map, "task-09")!!.position)
            until { shown("GA-789-JK") && shown("Start") }
            assertTrue(compose.onAllNodesWithText("Clean").onScreen())
            // a tap away from the markers clears the selection
            tap(map, LatLng(map.cameraPosition.target.latitude + 0.003, map.cameraPosition.target.longitude))
            until { !shown("Start") }

            // zoomed out, every loaded task counts in one black cluster
            scenario.onActivity { map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(48.85, 2.33), 2f)) }
            until { map.markers.size == 1 }
            assertEquals("26", map.markers[0].contentDescription)
            assertEquals(0xFF000000.toInt(), centre(map.markers[0].icon.bitmap))

            // near me zooms to the last known location: the Zoe's four tasks to do and one in progress
            lastLocation(48.8712, 2.3381)
            compose.onNodeWithContentDescription("Current position icon").performClick()
            until { map.cameraPosition.zoom == 16f && map.markers.any { it.contentDescription == "5" } }
            assertEquals(48.8712, map.cameraPosition.target.latitude, 1e-6)
        }
    }

    @Test
    fun locationGrantedAfterTheMapAskedTurnsOnTheLocationLayerAndZooms() {
        lastLocation(48.8401, 2.3790)
        launch().use {
            val map = map()
            assertFalse(map.isMyLocationEnabled)
            // the user grants the request, and its dialog closes over the screen
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            until { map.isMyLocationEnabled && map.cameraPosition.zoom == 16f }
            assertEquals(48.8401, map.cameraPosition.target.latitude, 1e-6)
        }
    }

    @Test
    fun listPagesToItsEndAndPullToRefreshReloadsBothSections() {
        launch().use {
            until { shown("TASKS IN PROGRESS") && shown("TASKS TO DO") }
            compose.onNode(hasScrollAction()).performScrollToIndex(3 + 20 + 1)
            until { onMap(map()) == 3 + 24 }
            // 24 tasks to do in all: page 2 was the last one, and no more is asked for
            compose.onNode(hasScrollAction()).performScrollToIndex(3 + 24 + 1)
            until { !loading() }
            assertEquals(3 + 24, onMap(map()))

            // a pull while the network is down says why
            until { inProgressRows("AB-123-CD") == 1 }
            backendDown("drop") {
                compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
                until { shown("unexpected end of stream", substring = true) }
            }
            // back online, the emptied section asks again once its row comes into view again
            compose.onNode(hasScrollAction()).performScrollToIndex(2 + 24)
            compose.onNode(hasScrollAction()).performScrollToIndex(0)
            until { inProgressRows("AB-123-CD") == 1 }
            // started elsewhere: the pull moves the task from one section to the other
            runBlocking { ApiService.startTask(session.authToken, com.google.gson.Gson().fromJson(Host.backend.getTask("task-01"), Task::class.java)) }
            compose.onNode(hasScrollAction()).performTouchInput { swipeDown() }
            until { inProgressRows("AB-123-CD") == 2 }
        }
    }

    @Test
    fun searchFiltersBothSectionsByPlateAndCancelRestoresThem() {
        launch().use {
            compose.onNode(hasSetTextAction()).performTextInput("lm-012")
            until { !shown("AB-123-CD") && shown("LM-012-NP") }
            // the Citroen's task in progress and its tasks to do, nothing else
            for (plate in listOf("EF-456-GH", "GA-789-JK", "QR-345-ST", "UV-678-WX")) assertFalse(plate, shown(plate))
            compose.onNodeWithText("CANCEL").performClick()
            until { shown("AB-123-CD") }
        }
    }

    @Test
    fun selectingARowShowsTheTaskAndTheButtonsItsStatusAllows() {
        launch().use {
            until { shown("Renault R135 - Zoe") }
            compose.onAllNodesWithText("Renault R135 - Zoe")[0].performClick() // in progress: the Zoe's cleaning
            until { shown("Finish") }
            for (text in listOf("Gramont", "AB-123-CD", "34%", "Clean", "Route", "Lock", "Unlock")) assertTrue(text, shown(text))
            assertTrue(compose.onAllNodesWithContentDescription("Vehicle photo").fetchSemanticsNodes().isNotEmpty())
            assertNull(compose.onAllNodesWithText("Start").fetchSemanticsNodes().firstOrNull())
        }
    }

    @Test
    fun drawerLogsOutToTheLogInScreenAndForgetsThePassword() {
        val preferences = Preferences(app)
        preferences.email = "agent@example.com"
        preferences.password = "agent123"
        launch().use {
            compose.onNodeWithContentDescription("Menu icon").performClick()
            until { runCatching { compose.onNodeWithText("Logout").assertIsDisplayed() }.isSuccess }
            compose.onNodeWithText("Logout").performClick()
            until { compose.onAllNodesWithText("Logout").fetchSemanticsNodes().size == 2 }
            compose.onAllNodesWithText("Logout")[1].performClick()
            started { it.component?.className == LogInActivity::class.java.name }
            assertNull(preferences.password)
            // the signed-out screen leaves the back stack
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }

    @Test
    fun drawerOpensTheHistoryOfDoneTasksAndItsCloseReturnsToTheMap() {
        val openHistory = {
            compose.onNodeWithContentDescription("Menu icon").performClick()
            until { runCatching { compose.onNodeWithText("View history").assertIsDisplayed() }.isSuccess }
            compose.onNodeWithText("View history").performClick()
            until { shown("History") && !shown("TASKS TO DO") }
        }
        launch().use {
            openHistory()
            // the backend's done tasks (task-28 to task-30), and no sample row
            until { listOf("EF-456-GH", "QR-345-ST", "GA-789-JK").all { shown(it) } }
            assertFalse(shown("AB-123-CD"))
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            until { shown("TASKS TO DO") }

            select("Renault R135 - Zoe") // task-25, in progress
            until { shown("Finish") }
            compose.onNodeWithText("Finish").performClick()
            until { shown("I locked the vehicle") }
            compose.onNodeWithText("I locked the vehicle").performClick()
            compose.onNodeWithText("Yes, finish the task").performClick()
            until { !shown("Finish") }
            openHistory()
            until { shown("AB-123-CD") }
        }
    }

    /** Opens the list and taps the first row of this vehicle, as a user would. */
    private fun select(name: String) {
        until { shown(name) }
        expandList()
        compose.onAllNodesWithText(name)[0].performScrollTo().performClick()
    }

    @Test
    fun startAfterConfirmStartsOnTheServerKeepsTheBluetoothTokenAndMovesTheTask() {
        launch().use {
            select("Peugeot Active - 208") // task-02 to do, an Invers car
            until { shown("Start") }
            compose.onNodeWithText("Start").performClick()
            until { shown("Ja, Task starten") }
            // the spinner covers the screen until the server has answered
            heldBackend {
                compose.onNodeWithText("Ja, Task starten").performClick()
                until { loading() }
            }
            until { shown("Finish") && !loading() }
            assertEquals("IN_PROGRESS", Host.backend.getTask("task-02")!!.get("status").asString)
            // the phone's signed public-key token (the signature differs at each signing)
            assertEquals(VirtualKeyManager.getInstance().spInfoToken.substringBeforeLast('.'), Host.backend.getSpInfoToken("task-02").substringBeforeLast('.'))
            val token = LocalDatabase.getBluetoothTokenForTask(app, "task-02")!!
            assertEquals(SystemType.INVERSE, token.systemType())
            assertEquals("INVERS-EF456GH", token.deviceId)

            // with its Bluetooth token stored, Unlock opens the Invers screen for this task
            compose.onNodeWithText("Unlock").performClick()
            val unlock = started { it.component?.className == BleUnlockActivity::class.java.name }
            assertEquals("task-02", unlock.getStringExtra("taskId"))
            // and the refreshed list has it in progress
            until { inProgressRows("EF-456-GH") == 1 }
        }
    }

    @Test
    fun finishNeedsTheLockTickThenEndsOnTheServerAndForgetsTheToken() {
        launch().use {
            val zoeCleaning = com.google.gson.Gson().fromJson(Host.backend.getTask("task-25"), Task::class.java)
            LocalDatabase.addBluetoothTokenForTask(app, StartedTask(zoeCleaning, null))
            select("Renault R135 - Zoe") // task-25, in progress
            until { shown("Finish") }
            compose.onNodeWithText("Finish").performClick()
            until { shown("Yes, finish the task") }
            compose.onNodeWithText("Yes, finish the task").performClick()
            assertEquals("IN_PROGRESS", Host.backend.getTask("task-25")!!.get("status").asString)
            compose.onNodeWithText("I locked the vehicle").performClick()
            heldBackend {
                compose.onNodeWithText("Yes, finish the task").performClick()
                until { loading() }
            }
            until { !shown("Finish") && inProgressRows("AB-123-CD") == 0 }
            assertEquals("DONE", Host.backend.getTask("task-25")!!.get("status").asString)
            assertNull(LocalDatabase.getBluetoothTokenForTask(app, "task-25"))
        }
    }

    @Test
    fun lockAndUnlockGoThroughTheBackendForAVehicleWithoutBluetooth() {
        launch().use {
            select("Renault Blue dCi - Kangoo") // task-27, in progress, no Bluetooth token
            until { shown("Lock") }
            // the spinner swallows taps, so each command waits for the one before it to end
            compose.onNodeWithText("Lock").performClick()
            until { Host.backend.isLocked("vehicle-6") && !loading() }
            compose.onNodeWithText("Unlock").performClick()
            until { !Host.backend.isLocked("vehicle-6") && !loading() }

            // a reply that is no JSON or cut off, or a dropped connection, ends the spinner with a message
            for (outage in listOf("html", "cut")) backendDown(outage) {
                heldBackend {
                    compose.onNodeWithText("Lock").performClick()
                    until { loading() }
                }
                until { !loading() }
                until { !shown("Invalid server response") } // the snackbar goes
            }
            backendDown("drop") {
                heldBackend {
                    compose.onNodeWithText("Lock").performClick()
                    until { loading() }
                }
                until { !loading() }
            }
            assertFalse(Host.backend.isLocked("vehicle-6"))
        }
    }

    @Test
    fun routeOpensNavigationToTheTasksCoordinates() {
        // the navigation app is installed
        val navigation = Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=48.8478,2.2807")).setPackage("com.google.android.apps.maps")
        shadowOf(app.packageManager).addResolveInfoForIntent(navigation, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.google.android.apps.maps"; name = "Navigation" }
        })
        launch().use {
            select("Renault Blue dCi - Kangoo")
            until { shown("Route") }
            compose.onNodeWithText("Route").performClick()
            val route = started { it.action == Intent.ACTION_VIEW }
            assertEquals(navigation.data, route.data) // the Kangoo's coordinates
            assertEquals("com.google.android.apps.maps", route.`package`)
        }
    }
}

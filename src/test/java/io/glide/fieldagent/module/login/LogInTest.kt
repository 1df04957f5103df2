/*
 * Drives the log-in screen under Robolectric with Compose test rules: each test launches
 * LogInActivity, types into its two text fields by index (email first, then password), taps "Log
 * in", and checks whether MainActivity was started and what Preferences kept. The tests that set
 * Preferences before launch cover automatic log-in, where no typing happens. Success is judged
 * only by the intent MainActivity receives, since the new activity itself is never run.
 */
package io.glide.fieldagent.module.login

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.glide.fieldagent.models.Session
import io.glide.fieldagent.module.main.MainActivity
import io.glide.fieldagent.util.Preferences
import io.glide.fieldagent.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LogInTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val preferences = Preferences(ApplicationProvider.getApplicationContext())

    private fun launch(): ActivityScenario<LogInActivity> = ActivityScenario.launch(LogInActivity::class.java)

    /**
     * Peeking leaves the intent queued, so repeated calls inside waitFor and the later read of its
     * extras all see the same intent. Only the head of the queue is checked: any other activity
     * started first makes this return null.
     */
    private fun startedMain(scenario: ActivityScenario<LogInActivity>): Intent? {
        var intent: Intent? = null
        scenario.onActivity { intent = shadowOf(it as Activity).peekNextStartedActivity() }
        return intent?.takeIf { it.component?.className == MainActivity::class.java.name }
    }

    private fun fillIn(email: String, password: String) {
        // Polls until both fields are composed. Index 0 is taken as the email field and index 1 as
        // the password field, by their order in the semantics tree.
        waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(email)
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(password)
    }

    @Test
    fun startShowsTheFormAndItsButtonWaitsForBothFields() {
        launch().use {
            waitFor { compose.onAllNodesWithText("Log in").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Log in").assertIsNotEnabled()
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("agent@example.com")
            // One filled field is not enough to enable the button. A single password character is
            // enough, as the next step shows.
            compose.onNodeWithText("Log in").assertIsNotEnabled()
            compose.onAllNodes(hasSetTextAction())[1].performTextInput("x")
            compose.onNodeWithText("Log in").assertIsEnabled()
        }
    }

    @Test
    fun manualLogInOpensMainWithTheServersSessionAndSavesCredentials() {
        launch().use { scenario ->
            fillIn("agent@example.com", "agent123")
            compose.onNodeWithText("Log in").performClick()
            waitFor { startedMain(scenario) != null }
            // The String-only getParcelableExtra is deprecated on newer API levels but still
            // returns the Session here.
            @Suppress("DEPRECATION")
            val session = startedMain(scenario)!!.getParcelableExtra<Session>(MainActivity.SESSION)!!
            assertEquals("agent@example.com", session.backUser.email)
            assertEquals("Alice Martin", session.backUser.fullName)
            // The password is polled rather than asserted, since it may be written after
            // MainActivity has been started.
            waitFor { preferences.password == "agent123" }
            assertEquals("agent@example.com", preferences.email)
        }
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        launch().use { scenario ->
            fillIn("agent@example.com", "wrong")
            compose.onNodeWithText("Log in").performClick()
            // The server's HTTP status appears inside the shown message, hence the substring
            // match.
            waitFor { compose.onAllNodesWithText("(401)", substring = true).fetchSemanticsNodes().isNotEmpty() }
            assertNull(startedMain(scenario))
            // A refused manual log-in stores no password.
            assertNull(preferences.password)
        }
    }

    @Test
    fun savedCredentialsLogInByThemselves() {
        // Written before launch, so the activity finds them at start and logs in without the form.
        preferences.email = "agent@example.com"
        preferences.password = "agent123"
        launch().use { scenario ->
            waitFor { startedMain(scenario) != null }
        }
    }

    @Test
    fun refusedAutomaticLogInOffersRetryAndLogOut() {
        preferences.email = "agent@example.com"
        preferences.password = "outdated"
        launch().use { scenario ->
            waitFor { compose.onAllNodesWithText("LOG OUT").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("RETRY").assertExists()
            // a refusal by the server (business error) clears the saved password
            assertNull(preferences.password)
            compose.onNodeWithText("LOG OUT").performClick()
            waitFor { compose.onAllNodesWithText("Log in").fetchSemanticsNodes().isNotEmpty() }
            assertNull(startedMain(scenario))
            // Log out leaves the email saved, while the password was already cleared by the
            // refusal.
            assertEquals("agent@example.com", preferences.email)
        }
    }
}

/*
 * The app's start on the Robolectric host: starts the stand-in servers (Host), launches the
 * manifest's launcher activity, lets it settle, writes a PNG screenshot of the screen to
 * target/start.png and prints the texts on it (-Dstart.login=email:password logs in and shows the
 * next screen in target/start-next.png). It asserts nothing. Run it with the README's start
 * command (it goes through JUnit's runner, as Robolectric does).
 */
package io.glide.fieldagent.host

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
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
class Start {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        Host.install()
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        var next: Intent? = null
        ActivityScenario.launch<android.app.Activity>(launcher).use { scenario ->
            show(scenario, "start.png")
            // -Dstart.login=email:password logs in from the form, as a user would, and shows the next screen
            System.getProperty("start.login")?.split(":", limit = 2)?.let { (email, password) ->
                compose.onAllNodes(hasSetTextAction())[0].performTextInput(email)
                compose.onAllNodes(hasSetTextAction())[1].performTextInput(password)
                compose.onNode(hasText("Log in") and hasClickAction()).performClick()
                repeat(100) { if (next == null) { settle(); scenario.onActivity { next = shadowOf(it).nextStartedActivity } } }
            }
        }
        next?.let { intent -> ActivityScenario.launch<android.app.Activity>(intent).use { show(it, "start-next.png") } }
    }

    private fun show(scenario: ActivityScenario<android.app.Activity>, name: String) {
        settle()
        scenario.onActivity { activity ->
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(android.graphics.Canvas(bitmap))
            val out = File("target", name)
            out.parentFile?.mkdirs()
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("[start] ${activity.javaClass.name}, screenshot: ${out.absolutePath}")
            printViewTexts(root)
        }
        if (hasCompose) {
            compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
                .fetchSemanticsNodes()
                .forEach { node ->
                    node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("[start] text: $it") }
                    node.config.getOrNull(SemanticsProperties.EditableText)?.let { println("[start] field: $it") }
                }
        }
    }

    private var hasCompose = false

    private fun settle() {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250))
            Thread.sleep(50)
        }
        compose.mainClock.advanceTimeBy(2_000)
        compose.waitForIdle()
    }

    private fun printViewTexts(view: View) {
        if (view is ComposeView || view.javaClass.name.startsWith("androidx.compose.ui.platform.AndroidComposeView")) hasCompose = true
        if (view is TextView && view.isShown && view.text.isNotEmpty()) println("[start] text: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printViewTexts(view.getChildAt(i))
    }
}

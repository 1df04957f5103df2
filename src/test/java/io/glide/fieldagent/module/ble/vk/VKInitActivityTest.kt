package io.glide.fieldagent.module.ble.vk

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.widget.TextView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import fr.pelderio.sop.vk.VirtualKeyManager
import fr.pelderio.sop.vk.internal.database.VirtualKeyDb
import io.glide.fieldagent.R
import io.glide.fieldagent.host.Host
import io.glide.fieldagent.models.LocalDatabase
import io.glide.fieldagent.models.TaskQuery
import io.glide.fieldagent.models.TaskStatus
import io.glide.fieldagent.network.ApiService
import io.glide.fieldagent.waitFor
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The number of virtual keys that the SDK stores for a right. */
internal fun keysOfRight(rightId: String) = run {
    var count = 0
    thread { count = VirtualKeyDb.getInstance(ApplicationProvider.getApplicationContext()).virtualKeyDao().getAllVirtualKeyForRight(rightId).size }.join()
    count
}

/** Waits until the SDK service's worker thread has run what it was handed so far, so that none of it runs while the test is torn down. */
internal fun serviceIdle() {
    val workers = Thread.getAllStackTraces().keys.filterIsInstance<HandlerThread>().filter { it.name == "VirtualKeyService" && it.isAlive }
    workers.map { worker -> CountDownLatch(1).also { Handler(worker.looper).post(it::countDown) } }.forEach { check(it.await(30, TimeUnit.SECONDS)) }
}

/** Starts task-05 of the virtual-key vehicle on the backend and stores its token as the app does. */
internal fun startVirtualKeyTask(context: Application): String = runBlocking {
    Host.install()
    Host.backend.reset()
    val auth = ApiService.logIn("agent@example.com", "agent123").second
    val query = TaskQuery.DEFAULT.copy(vehicleId = "vehicle-5", status = TaskStatus.WAITING_FOR_FIELD_AGENT)
    val task = ApiService.getTasks(auth, query).results.single { it.id == "task-05" }
    LocalDatabase.addBluetoothTokenForTask(context, ApiService.startTask(auth, task))
    task.id
}

/** Opens VKInitActivity for the task, as the map does while its key is not downloaded, until it shows success (never failure). */
internal fun downloadRight(context: Application, taskId: String) {
    ActivityScenario.launch<VKInitActivity>(Intent(context, VKInitActivity::class.java).putExtra("taskId", taskId)).use { scenario ->
        var text = ""
        waitFor {
            scenario.onActivity { text = it.requireViewById<TextView>(R.id.tv_progress).text.toString() }
            check(text != context.getString(R.string.download_key_failed)) { "download failed" }
            text == context.getString(R.string.download_key_success)
        }
    }
}

/** V2: the right of a started virtual-key task is downloaded through VKInitActivity and the key server. */
@RunWith(RobolectricTestRunner::class)
class VKInitActivityTest {
    private val context: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun downloadsTheRightRegistersItsKeyAndDeleteRightRemovesIt() {
        val taskId = startVirtualKeyTask(context)
        val token = LocalDatabase.getBluetoothTokenForTask(context, taskId)!!
        downloadRight(context, taskId)
        assertTrue(LocalDatabase.getBluetoothTokenForTask(context, taskId)!!.downloaded)
        waitFor { keysOfRight(token.driveKey!!) == 1 }

        VirtualKeyManager.getInstance().deleteRight(token.driveKey)
        waitFor { keysOfRight(token.driveKey!!) == 0 }
    }
}

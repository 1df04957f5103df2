package fr.pelderio.sop.vk

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.nimbusds.jose.JWSObject
import com.nimbusds.jose.crypto.ECDSAVerifier
import com.nimbusds.jose.jwk.ECKey
import com.nimbusds.jose.jwk.JWKSet
import com.nimbusds.jose.jwk.KeyUse
import fr.pelderio.sop.vk.internal.database.VirtualKeyDb
import fr.pelderio.sop.vk.internal.kamereon.VkLog
import io.glide.fieldagent.host.KeyServer
import net.minidev.json.JSONValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.concurrent.thread

/** The SDK as the app starts it (HostApplication -> FieldAgentApplication.onCreate). */
@RunWith(RobolectricTestRunner::class)
class VirtualKeyManagerTest {
    private val manager = VirtualKeyManager.getInstance()
    private val dao = VirtualKeyDb.getInstance(ApplicationProvider.getApplicationContext()).virtualKeyDao()
    private val now = System.currentTimeMillis() / 1000
    private val events = mutableListOf<String>()
    // the SDK holds its listeners weakly, as the app's screens do strongly
    private val listener = object : VirtualKeyManager.RepositoryEventListener {
        override fun onVirtualKeyAdded(virtualKey: VirtualKey) { events += "added ${virtualKey.jti}" }
        override fun onVirtualKeyRemoved(virtualKey: VirtualKey) { events += "removed ${virtualKey.jti}" }
        override fun onFetchAllVirtualKeyDone() {}
    }

    @Test
    fun spInfoTokenIsSignedByTheKeyItCarries() {
        val jws = JWSObject.parse(manager.spInfoToken)
        val keys = JWKSet.parse(jws.payload.toString()).keys
        val signingKey = keys.single { it.keyUse == KeyUse.SIGNATURE } as ECKey
        assertTrue(jws.verify(ECDSAVerifier(signingKey)))
        assertEquals(2, keys.count { it.keyUse == KeyUse.ENCRYPTION })
    }

    @Test
    fun registeredKeyReachesRepositoryAndRemoveTakesItOut() {
        manager.addRepositoryEventListener(listener, false)
        val key = key("jti-register").setName("Zoe").setExp(now + 3600).addSupportedCommand(VirtualKey.Command.LOCK).build()

        manager.register(key)
        waitFor { "added jti-register" in events }
        assertEquals("VF1", offMain { dao.getVirtualKey(key.id) }!!.carId)

        manager.remove(key)
        waitFor { "removed jti-register" in events }
        assertNull(offMain { dao.getVirtualKey(key.id) })
        manager.removeRepositoryEventListener(listener)
    }

    @Test
    fun expiredKeyIsRefusedAndKeyNotYetValidIsKept() {
        manager.addRepositoryEventListener(listener, false)
        val expired = key("jti-expired").setExp(now - 10).build()
        val later = key("jti-later").setNbf(now + 3600).setExp(now + 7200).build()

        manager.register(expired)
        manager.register(later)
        waitFor { "added jti-later" in events }
        assertEquals(listOf("added jti-later"), events)
        assertNull(offMain { dao.getVirtualKey(expired.id) })
        assertNotNull(offMain { dao.getVirtualKey(later.id) })

        manager.remove(later)
        waitFor { "removed jti-later" in events }
        assertNull(offMain { dao.getVirtualKey(later.id) })
        manager.removeRepositoryEventListener(listener)
    }

    @Test
    fun logReachesKeyServerThroughUploadLogWorker() {
        val key = key("jti-log").setCarId("VF1LOG").setRightId("right-log").setLogToken("log-token").build()
        VkLog.createLog().setVirtualKey(key).setType("SpTest").addParam("step", "start").send()

        waitFor { KeyServer.logs.any { it.body["vkecuId"] == "VF1LOG" } }
        val log = KeyServer.logs.single { it.body["vkecuId"] == "VF1LOG" }
        assertEquals("log-token", log.logToken)
        assertEquals("SpTest", log.body["type"])
        assertEquals("SP", log.body["producer"])
        assertNotNull(log.body["collectionDate"])
        val parameters = JSONValue.parse(log.body["parameters"] as String) as Map<*, *>
        assertEquals("right-log", parameters["rid"])
        assertEquals("start", parameters["step"])
    }

    private fun key(jti: String) = VirtualKey.Builder().setToken("eyJhbGciOiJFUzI1NiJ9.e30.c2ln").setJti(jti).setCarId("VF1")

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Room refuses the main thread. */
    private fun <T> offMain(block: () -> T): T {
        var result: Result<T>? = null
        thread { result = runCatching(block) }.join()
        return result!!.getOrThrow()
    }
}

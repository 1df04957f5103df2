/*
 * Exercises the virtual-key SDK under Robolectric through its singleton manager and several
 * internal parts: the signed token that carries the phone's keys, key registration and removal as
 * seen by a repository listener and the Room DAO, log upload to KeyServer, right cancellation, the
 * BLE adapter's queue and reconnection, and Bluetooth recovery. SDK work finishes on other threads
 * or via posts to the main looper, so tests poll with waitFor, which keeps idling that looper. DAO
 * reads go through offMain because Room rejects queries on the main thread. The BLE tests share
 * bleAdapter(), which delays service-discovery answers to the main looper.
 */
package fr.pelderio.sop.vk

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.nimbusds.jose.JWSObject
import com.nimbusds.jose.crypto.ECDSAVerifier
import com.nimbusds.jose.jwk.ECKey
import com.nimbusds.jose.jwk.JWKSet
import com.nimbusds.jose.jwk.KeyUse
import fr.pelderio.sop.vk.internal.VirtualKeyNotificationDefault
import fr.pelderio.sop.vk.internal.ble.BleAdapter
import fr.pelderio.sop.vk.internal.ble.BleRecovery
import fr.pelderio.sop.vk.internal.database.VirtualKeyDb
import fr.pelderio.sop.vk.internal.kamereon.VkLog
import fr.pelderio.sop.vk.internal.security.SecureStore
import io.glide.fieldagent.host.KeyServer
import net.minidev.json.JSONValue
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.security.KeyPairGenerator
import java.security.Signature
import java.time.Duration
import java.util.UUID
import kotlin.concurrent.thread

/** The SDK as the app starts it (HostApplication -> FieldAgentApplication.onCreate). */
@RunWith(RobolectricTestRunner::class)
class VirtualKeyManagerTest {
    /**
     * The same process-wide instance from getInstance is used by every test in this class.
     */
    private val manager = VirtualKeyManager.getInstance()
    private val dao = VirtualKeyDb.getInstance(ApplicationProvider.getApplicationContext()).virtualKeyDao()
    /**
     * Whole seconds, the unit the exp and nbf values are built from here, so now + 3600 is one
     * hour ahead.
     */
    private val now = System.currentTimeMillis() / 1000
    /**
     * Filled in arrival order by the listener below as "added <jti>" or "removed <jti>", so the
     * tests can assert both which events happened and that no others did.
     */
    private val events = mutableListOf<String>()
    // the SDK holds its listeners weakly, as the app's screens do strongly
    private val listener = object : VirtualKeyManager.RepositoryEventListener {
        override fun onVirtualKeyAdded(virtualKey: VirtualKey) { events += "added ${virtualKey.jti}" }
        override fun onVirtualKeyRemoved(virtualKey: VirtualKey) { events += "removed ${virtualKey.jti}" }
        override fun onFetchAllVirtualKeyDone() {}
    }

    /**
     * The payload of spInfoToken is parsed as a JWK set; the test requires exactly one signing key
     * that verifies the token's own signature, plus two encryption keys.
     */
    @Test
    fun spInfoTokenIsSignedByTheKeyItCarries() {
        val jws = JWSObject.parse(manager.spInfoToken)
        val keys = JWKSet.parse(jws.payload.toString()).keys
        // single throws unless exactly one key is marked for signature; the cast lets
        // ECDSAVerifier use it.
        val signingKey = keys.single { it.keyUse == KeyUse.SIGNATURE } as ECKey
        assertTrue(jws.verify(ECDSAVerifier(signingKey)))
        assertEquals(2, keys.count { it.keyUse == KeyUse.ENCRYPTION })
    }

    @Test
    fun registeredKeyReachesRepositoryAndRemoveTakesItOut() {
        // Registration is asynchronous, so the listener is attached first to catch the added
        // event.
        manager.addRepositoryEventListener(listener, false)
        val key = key("jti-register").setName("Zoe").setExp(now + 3600).addSupportedCommand(VirtualKey.Command.LOCK).build()

        // register returns before the key is stored; waitFor pumps the main looper until the
        // listener reports it.
        manager.register(key)
        waitFor { "added jti-register" in events }
        // carId VF1 comes from the key() helper.
        assertEquals("VF1", offMain { dao.getVirtualKey(key.id) }!!.carId)

        manager.remove(key)
        waitFor { "removed jti-register" in events }
        assertNull(offMain { dao.getVirtualKey(key.id) })
        // Detaches from the shared manager so later activity does not keep appending to this
        // test's list.
        manager.removeRepositoryEventListener(listener)
    }

    @Test
    fun expiredKeyIsRefusedAndKeyNotYetValidIsKept() {
        manager.addRepositoryEventListener(listener, false)
        // exp is 10 seconds in the past.
        val expired = key("jti-expired").setExp(now - 10).build()
        // nbf is an hour ahead and exp two hours ahead: the key is not valid yet, but it has not
        // expired.
        val later = key("jti-later").setNbf(now + 3600).setExp(now + 7200).build()

        manager.register(expired)
        manager.register(later)
        waitFor { "added jti-later" in events }
        // The exact list shows that the expired key produced no added event, not merely that the
        // later one arrived.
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
        // The key's car id and right id are the values the assertions below look for in the
        // uploaded body.
        val key = key("jti-log").setCarId("VF1LOG").setRightId("right-log").setLogToken("log-token").build()
        VkLog.createLog().setVirtualKey(key).setType("SpTest").addParam("step", "start").send()

        // KeyServer.logs only fills once the upload has run, so the test polls for a log whose
        // vkecuId is this key's car id.
        waitFor { KeyServer.logs.any { it.body["vkecuId"] == "VF1LOG" } }
        val log = KeyServer.logs.single { it.body["vkecuId"] == "VF1LOG" }
        assertEquals("log-token", log.logToken)
        assertEquals("SpTest", log.body["type"])
        assertEquals("SP", log.body["producer"])
        assertNotNull(log.body["collectionDate"])
        // parameters travels as a JSON string inside the body, so it is parsed separately; rid
        // comes from the key's right id, and step comes from addParam.
        val parameters = JSONValue.parse(log.body["parameters"] as String) as Map<*, *>
        assertEquals("right-log", parameters["rid"])
        assertEquals("start", parameters["step"])
    }

    @Test
    fun keyWithOneEngineCommandSupportsOnlyThatCommand() {
        val key = key("jti-engine").addSupportedCommand(VirtualKey.Command.UNLOCK_NO_START_ENGINE).build()
        // The array must hold this one command and nothing else.
        assertArrayEquals(arrayOf(VirtualKey.Command.UNLOCK_NO_START_ENGINE), key.supportedCommand)
    }

    @Test
    fun carNotificationOfTheDefaultFactoryHasASmallIcon() {
        // getCarNotification returns a pair, and first is the notification under test.
        val notification = VirtualKeyNotificationDefault(ApplicationProvider.getApplicationContext()).getCarNotification("VF1", "Zoe", 2).first
        assertNotNull(notification.smallIcon)
    }

    @Test
    fun rsaSignatureAlgorithmSignsAndVerifies() {
        // A fresh 2048-bit RSA pair, so the test checks only that the SDK's algorithm name works
        // with the platform Signature API in both directions.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val algo = SecureStore.Algo.ALGO_SIG_RSA_2048.algo
        val signature = Signature.getInstance(algo).apply { initSign(keys.private); update(byteArrayOf(1, 2, 3)) }.sign()
        assertTrue(Signature.getInstance(algo).apply { initVerify(keys.public); update(byteArrayOf(1, 2, 3)) }.verify(signature))
    }

    @Test
    fun rightDeletedWhileItsKeyIsFetchedReportsAFailure() {
        val results = mutableListOf<String>()
        // null is passed through as addNewRight's fourth argument; the callback records which
        // outcome arrived and for which right token.
        manager.addNewRight("VF1CANCEL", "right-cancel", "Zoe", null, object : VirtualKeyManager.AddNewRightCallback {
            override fun onSuccess(rightToken: String, name: String) { results += "success $rightToken" }
            override fun onFailure(rightToken: String, name: String, reason: String) { results += "failure $rightToken" }
        })
        // Deleting the right straight after the request must cancel the fetch in progress.
        manager.deleteRight("right-cancel")
        waitFor { results.isNotEmpty() }
        // Exactly one callback must arrive, and it must be the failure for right-cancel.
        assertEquals(listOf("failure right-cancel"), results)
    }

    @Test
    fun bleQueueMovesOnAfterARefusedReadAndAFailedBond() {
        val (ble, device, events) = bleAdapter()
        // not readable: the stack refuses the read and no callback comes
        ble.readCharacteristic(BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, 0)
            .also { BluetoothGattService(UUID.randomUUID(), 0).addCharacteristic(it) })
        // Queued after the refused read; discovery can only complete if the queue moves on without
        // a read callback.
        ble.discoverServices()
        // Runs the posted discovery answer that bleAdapter() delays onto the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("discovered"), events)

        // Makes the device accept the bond request, so the bond stays pending until the state
        // broadcast below.
        shadowOf(device).setCreatedBond(true)
        ble.requestBond()
        // Queued behind the pending bond, so it must not run until the bond result arrives.
        ble.discoverServices()
        // The bond ends as BOND_NONE, both on the device and in the broadcast that the adapter
        // listens for.
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE)
        ApplicationProvider.getApplicationContext<android.app.Application>().sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE))
        shadowOf(Looper.getMainLooper()).idle()
        // The second discovery comes only after the bond event, showing the queue moves on after a
        // failed bond.
        assertEquals(listOf("discovered", "bond 0", "discovered"), events)
        ble.close()
    }

    @Test
    fun bleConnectingAgainClosesTheOldHandle() {
        val (ble, device, _) = bleAdapter()
        // bleAdapter() has already connected once, so this is a second connect to the same device.
        ble.connect(device, false)
        val gatts = shadowOf(device).bluetoothGatts
        // One GATT handle from each connect; only the older one must be closed.
        assertEquals(2, gatts.size)
        assertTrue(shadowOf(gatts[0]).isClosed)
        assertFalse(shadowOf(gatts[1]).isClosed)
        ble.close()
    }

    @Test
    fun bluetoothRecoveryWithTheAdapterAlreadyOffEnablesItAgain() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(false)
        // The adapter was switched off beforehand; recover must turn it back on.
        BleRecovery.recover(ApplicationProvider.getApplicationContext())
        // Advances the main looper by one second so that posted or delayed recovery steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(adapter.isEnabled)
    }

    /** A BleAdapter connected (without autoconnect) to a device with one discoverable service; its listener's events. */
    private fun bleAdapter(): Triple<BleAdapter, BluetoothDevice, MutableList<String>> {
        val events = mutableListOf<String>()
        val ble = BleAdapter(ApplicationProvider.getApplicationContext())
        ble.registerListener(object : BleAdapter.Listener.Helper() {
            override fun onServicesDiscovered(status: Int) { events += "discovered" }
            override fun onBondStateChange(state: Int) { events += "bond $state" }
        })
        // A fixed address, so the shadow returns the same device object wherever it is looked up.
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("02:00:00:00:00:21")
        ble.connect(device, false)
        // last() is the handle the connect just above created.
        val gatt = shadowOf(shadowOf(device).bluetoothGatts.last())
        // Gives discoverServices something to find, so onServicesDiscovered reports a result.
        gatt.addDiscoverableService(BluetoothGattService(UUID.randomUUID(), 0))
        // answers come later, as from the Bluetooth stack
        val app = gatt.gattCallback
        // Only onServicesDiscovered is overridden and forwarded; any other GATT callback the
        // shadow delivers reaches the empty base class, not the adapter.
        gatt.setGattCallback(object : BluetoothGattCallback() {
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) { Handler(Looper.getMainLooper()).post { app.onServicesDiscovered(g, status) } }
        })
        return Triple(ble, device, events)
    }

    /**
     * Every key shares the same token string and car VF1; only jti changes, and the event strings
     * are built from jti.
     */
    private fun key(jti: String) = VirtualKey.Builder().setToken("eyJhbGciOiJFUzI1NiJ9.e30.c2ln").setJti(jti).setCarId("VF1")

    /**
     * Polls for up to 20 seconds; each round idles the main looper so posted SDK callbacks run,
     * then sleeps 20 ms to let background threads progress.
     */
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
        // Set on the worker thread; join() makes the write visible and guarantees it is non-null
        // before it is read.
        var result: Result<T>? = null
        thread { result = runCatching(block) }.join()
        // Rethrows the block's exception on the test thread, so a failure inside the worker still
        // fails the test.
        return result!!.getOrThrow()
    }
}

/*
 * Drives the software key session against Room and the SecureStore. The first test builds a car
 * response token by hand: the device key and PIN, RSA-encrypted for the phone's key, then signed
 * by a generated car key. It then checks token processing, numbered and MACed commands, and
 * response authentication with its car sequence rule, including the counters saved in Room. The
 * second test checks advertisement codes derived hour by hour from a list of identity keys. Both
 * tests run inside offMain because the session reads and writes through the DAO.
 */
package fr.pelderio.sop.vk.internal

import android.util.Pair
import androidx.test.core.app.ApplicationProvider
import com.nimbusds.jose.JWSObject
import com.nimbusds.jose.jwk.JWKSet
import com.nimbusds.jose.jwk.RSAKey
import fr.pelderio.sop.vk.VirtualKey
import fr.pelderio.sop.vk.VirtualKeyManager
import fr.pelderio.sop.vk.internal.database.VirtualKeyDb
import fr.pelderio.sop.vk.internal.security.SecureStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class VirtualKeySessionSwTest {
    private val store = SecureStore.getInstance(ApplicationProvider.getApplicationContext())
    private val dao = VirtualKeyDb.getInstance(ApplicationProvider.getApplicationContext()).virtualKeyDao()

    @Test
    fun carTokenGivesDeviceKeyThatCountsAndSignsCommandsAndResponses() = offMain {
        // The phone's RSA public key is the first RSA entry of the JWK set carried in
        // spInfoToken's payload.
        val phoneKey = JWKSet.parse(JWSObject.parse(VirtualKeyManager.getInstance().spInfoToken).payload.toString())
            .keys.first { it is RSAKey }.toRSAKey().toRSAPublicKey()
        // Plays the car's key pair; its public half goes into the virtual key so the session can
        // check the car's signature.
        val car = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val vk = VirtualKey.Builder().setToken(TOKEN).setJti("jti-session").setUserKeyId(VirtualKeyManager.REMOTE_PARKING_NON_SUPPORTED)
            .setCarPublicKey(RSAKey.Builder(car.public as RSAPublicKey).build().toJSONString()).build()
        val session = VirtualKeySessionSw.loadOrCreate(vk, dao, store)
        // the car's response token: a header, the device key and PIN encrypted for the phone, the car's signature
        val deviceKey = ByteArray(16) { it.toByte() }
        // With a 2048-bit key and PKCS#1 padding, the 16-byte key plus the 6-byte PIN encrypt to a
        // 256-byte payload.
        val payload = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.ENCRYPT_MODE, phoneKey) }
            .doFinal(deviceKey + "123456".toByteArray())
        val signature = Signature.getInstance("SHA256withRSA").apply { initSign(car.private); update(payload) }.sign()
        // 3 header bytes, 256 payload bytes and a 256-byte signature make 515 bytes; the 3 and the
        // two sizes passed below tell the session where each part lies.
        val token = byteArrayOf(1, 2, 3) + payload + signature

        // Byte 10 falls inside the encrypted payload (offsets 3 to 258), so the car's signature no
        // longer matches.
        val forged = token.copyOf().also { it[10] = (it[10] + 1).toByte() }
        assertFalse(session.processResponseToken(forged, 3, payload.size, signature.size))
        assertTrue(session.processResponseToken(token, 3, payload.size, signature.size))
        // The PIN is what follows the 16 device-key bytes in the decrypted payload.
        assertEquals("123456", session.pin)

        // commands count from 1 and end with the device key's MAC over their first 12 bytes
        val command = session.generateCmd(3)
        // Bytes 0 to 3 hold the counter as a little-endian int.
        assertEquals(1, int(command, 0))
        // Byte 4 carries the command code passed to generateCmd.
        assertEquals(3, command[4].toInt())
        // Bytes 12 to 19 are the first 8 bytes of HMAC-SHA256 over bytes 0 to 11.
        assertArrayEquals(mac(deviceKey, command.copyOf(12)).copyOf(8), command.copyOfRange(12, 20))
        // Every generated command advances the counter by one.
        assertEquals(2, int(session.generateCmd(3), 0))

        // a response is taken only with a larger car sequence and the device key's MAC
        assertTrue(session.authenticateRsp(response(1, deviceKey)))
        // A replay of the same sequence is refused.
        assertFalse(session.authenticateRsp(response(1, deviceKey)))
        // A larger sequence is still refused when the MAC is made with a key other than the device
        // key.
        assertFalse(session.authenticateRsp(response(2, ByteArray(16))))
        assertTrue(session.authenticateRsp(response(2, deviceKey)))
        // After two commands and car sequence 2, both counters are stored as 2.
        val saved = dao.getVirtualKeySessionData(vk.id)
        assertEquals(2, saved.spSeqCounter)
        assertEquals(2, saved.carSeqCounter)
        // a new device key restarts both counters
        assertTrue(session.processResponseToken(token, 3, payload.size, signature.size))
        // After the token is processed again, the next command starts from 1 once more.
        assertEquals(1, int(session.generateCmd(3), 0))
        // Sequence 1 is accepted again because the car counter restarted too.
        assertTrue(session.authenticateRsp(response(1, deviceKey)))
    }

    @Test
    fun advertisementIsTheCodeOfTheHourOrTheFirstIdentityKey() = offMain {
        // Three 16-byte keys with distinct bytes, so each identity period yields a different code.
        val keys = List(3) { k -> ByteArray(16) { (k * 16 + it).toByte() } }
        val first = ByteArray(16) { 0x55 }
        // Keys start at second 1000 * 3600, that is hour 1000, and each key lasts 3600 seconds, so
        // the keys cover hours 1000, 1001 and 1002.
        val vk = VirtualKey.Builder().setToken(TOKEN).setJti("jti-advert")
            .setIdentityKeyRefreshTime(1000 * 3600L, 3600).setIdentityKeyFirst(first)
            .apply { keys.forEach { addIdentityKey(it) } }.build()
        val session = VirtualKeySessionSw.loadOrCreate(vk, dao, store)
        // hour 1001 is the second period: second identity key, over the hour as 4 bytes little-endian
        val code = mac(keys[1], ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(1001).array()).copyOf(6)

        assertArrayEquals(code, session.getExpectedAdvertisement(1001))
        // Pair holds two hours that are each tried; 1001 is one of them here.
        assertTrue(session.isAdvertisement(code, Pair(1000, 1001)))
        // Neither 1000 nor 1002 is hour 1001, so that code does not match.
        assertFalse(session.isAdvertisement(code, Pair(1000, 1002)))
        // A code one byte short is refused even for the right hour.
        assertFalse(session.isAdvertisement(code.copyOf(5), Pair(1001, 1001)))
        // The first identity key's first 6 bytes match as they stand, here with hours (0, 0).
        assertTrue(session.isAdvertisement(first.copyOf(6), Pair(0, 0)))
        // no identity key before the start or past the last one
        assertArrayEquals(ByteArray(6), session.getExpectedAdvertisement(999))
        assertArrayEquals(ByteArray(6), session.getExpectedAdvertisement(1003))
    }

    private fun response(seq: Int, key: ByteArray): ByteArray {
        // Sequence in bytes 0 to 3 (little-endian), 0x83 in byte 4, then zeros up to 12 bytes,
        // matching the command layout checked above.
        val head = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(seq).put(0x83.toByte()).array()
        return head + mac(key, head).copyOf(8)
    }

    private fun mac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)

    /**
     * Reads 4 bytes at offset as a little-endian int, the byte order used by commands and
     * responses.
     */
    private fun int(bytes: ByteArray, offset: Int) = ByteBuffer.wrap(bytes, offset, 4).order(ByteOrder.LITTLE_ENDIAN).int

    /** Room refuses the main thread. */
    private fun offMain(block: () -> Unit) {
        // Any throwable, including assertion errors, is carried back and rethrown on the test
        // thread after join.
        var failure: Throwable? = null
        thread { failure = runCatching(block).exceptionOrNull() }.join()
        failure?.let { throw it }
    }

    companion object {
        private const val TOKEN = "eyJhbGciOiJFUzI1NiJ9.e30.c2ln"
    }
}

/*
 * Checks the byte-level rules of the BLE lock flow: command masks and their HMAC-SHA1 signature,
 * the splitting of a token into framed parts, the decoding of status, card, driving and GPS bytes
 * into VehicleInfo checks, and when BleLockActivity allows closing. The first three tests call
 * Command, BleTools and VehicleInfo directly. The last builds a real activity through lockScreen
 * and feeds it byte arrays through withStatus before reading canCloseVehicle.
 */
package io.glide.fieldagent.module.ble.invers

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import io.glide.fieldagent.models.BluetoothToken
import io.glide.fieldagent.models.LocalDatabase
import io.glide.fieldagent.models.StartedTask
import io.glide.fieldagent.models.Task
import io.glide.fieldagent.module.ble.invers.VehicleInfo.VehicleStateCheckValue.NOT_OK
import io.glide.fieldagent.module.ble.invers.VehicleInfo.VehicleStateCheckValue.OK
import io.glide.fieldagent.module.ble.invers.VehicleInfo.VehicleStateCheckValue.UNKNOWN
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules B1 and B2 rest on: command bytes and their HMAC, token parts, status decoding, when a vehicle may be closed. */
@RunWith(RobolectricTestRunner::class)
class BleRulesTest {

    @Test
    fun commandsAreLittleEndianMasksSignedWithTheLastChallenge() {
        // Two masks are combined into one 32-bit value written low byte first, so they sit in byte
        // 0; the disconnect trigger lands in byte 1 instead.
        assertArrayEquals(bytes(0x05, 0, 0, 0), Command.generateCommand(Command.CENTRAL_LOCK_CLOSE, Command.IMMOBILIZER_LOCK))
        assertArrayEquals(bytes(0x0A, 0, 0, 0), Command.generateCommand(Command.CENTRAL_LOCK_OPEN, Command.IMMOBILIZER_UNLOCK))
        assertArrayEquals(bytes(0, 0x04, 0, 0), Command.TRIGGER_DISCONNECT.toByteArray())

        val key = BleTools.decodeBase64("qSvzzFvQDBppUa8k73kKfQr5oIg=")
        val challenge = ByteArray(16) { it.toByte() }
        val signed = BleTools.generateSafeCommand(Command.CENTRAL_LOCK_OPEN.toByteArray(), challenge, key)
        val padded = bytes(0x02, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        // The HMAC-SHA1 covers the command zero-padded to 10 bytes followed by the 16-byte
        // challenge; only the first 10 of its 20 bytes are kept, so the signed frame is 20 bytes.
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }.doFinal(padded + challenge)
        assertArrayEquals(padded + mac.copyOf(10), signed)
        // With no challenge there is nothing to sign, and the result is null rather than an
        // unsigned command.
        assertEquals(null, BleTools.generateSafeCommand(Command.CENTRAL_LOCK_OPEN.toByteArray(), null, key))
    }

    @Test
    fun tokenPartsCarryTheBytesLeftAndAtMost18Bytes() {
        val token = ByteArray(300) { it.toByte() }
        val parts = BleTools.divideArray(token)
        // Each part is a 2-byte header plus up to 18 token bytes: 300 = 16 × 18 + 12, so there are
        // sixteen 20-byte parts and a last one of 2 + 12 = 14.
        assertEquals(listOf(20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 20, 14), parts.map { it.size })
        assertArrayEquals(bytes(0x2C, 0x01), parts[0].copyOf(2)) // 300
        // The header counts the token bytes still to send, little-endian: 300 (0x012C) in the
        // first part and 12 (0x000C) in the last.
        assertArrayEquals(bytes(0x0C, 0), parts.last().copyOf(2))
        assertArrayEquals(token, parts.fold(ByteArray(0)) { all, part -> all + part.copyOfRange(2, part.size) })
        assertTrue(BleTools.divideArray(ByteArray(0)).isEmpty())
    }

    @Test
    fun statusBytesDecodeToTheChecks() {
        // Byte 0 is the engine (02 on) and byte 3 the doors (01 closed, 02 open, as the closing
        // test uses). The last two bytes, 0x2C 0x01, read little-endian as 300 km of range.
        val status = bytes(0x02, 0x01, 0x02, 0x01, 0x01, 0, 0x01, 0, 0, 0, 0, 0, 0x01, 0x2C, 0x01)
        // Byte 0, 0x3E, is the fuel level 62. Bytes 6 to 9 hold 0x0001E240 = 123456 little-endian,
        // read as 12345.6 km, so mileage arrives in tenths.
        val driving = bytes(0x3E, 0, 0, 0, 0, 0, 0x40, 0xE2, 0x01, 0)
        // Latitude and longitude are little-endian floats, followed by an int timestamp: 12 bytes
        // in all.
        val gps = java.nio.ByteBuffer.allocate(12).order(java.nio.ByteOrder.LITTLE_ENDIAN).putFloat(48.5f).putFloat(2.25f).putInt(7).array()
        val info = VehicleInfo(status, bytes(0x02, 0x01, 0x02), driving, gps)
        assertEquals(NOT_OK, info.engineState)
        assertTrue(info.isEngineOn && info.isImmobilizerUnlocked && !info.areDoorsOpen())
        assertEquals(OK, info.doorsState)
        assertEquals(NOT_OK, info.chargerState) // 01: the charging cable is out
        assertEquals(300, info.cruisingRangeInKM.toInt())
        assertEquals(12345.6, info.mileageInKM, 0.001)
        assertEquals(62, info.fuelLevel.toInt())
        assertEquals(48.5, info.latitude, 0.0)
        assertEquals(7, info.timestamp)
        assertEquals(OK, info.keyState)
        assertEquals(NOT_OK, info.cardsState) // a card out wins over the other one in
        // scooter rows: byte 6 01 is the handlebar up, byte 4 01 the helmet out
        assertEquals(NOT_OK, info.handlebarState)
        assertEquals(NOT_OK, info.helmetState)
        assertTrue(info.isHandlebarUp && info.isHelmetOut)
        // With no data at all, a check reports UNKNOWN rather than OK or NOT_OK.
        assertEquals(UNKNOWN, VehicleInfo(null, null, null, null).doorsState)
    }

    @Test
    fun aVehicleMayBeClosedOnlyWithEngineOffDoorsClosedAndEverythingInPlace() {
        val car = lockScreen(scooter = false)
        // Engine 01 (off) and doors 01 (closed). Bytes 4 and 6 are 01, which a scooter reads as
        // helmet out and handlebar up, yet the car may still close.
        val closed = bytes(0x01, 0x02, 0x02, 0x01, 0x01, 0, 0x01, 0, 0, 0, 0, 0, 0, 0, 0)
        assertFalse(car.canCloseVehicle()) // nothing received yet
        val allIn = bytes(0x02, 0x02, 0x02)
        assertTrue(car.withStatus(closed, allIn).canCloseVehicle())
        assertFalse(car.withStatus(closed.with(0, 0x02), allIn).canCloseVehicle()) // engine on
        assertFalse(car.withStatus(closed.with(3, 0x02), allIn).canCloseVehicle()) // a door open
        assertFalse(car.withStatus(closed, bytes(0x01, 0x02, 0x02)).canCloseVehicle()) // key out
        assertFalse(car.withStatus(closed, bytes(0x02, 0x02, 0x01)).canCloseVehicle()) // parking card out
        assertFalse(car.withStatus(closed, bytes(0, 0, 0)).canCloseVehicle()) // no card data yet

        val scooter = lockScreen(scooter = true)
        // Both bytes go to 02 so the helmet and handlebar are in place; `with` copies, so `closed`
        // is unchanged.
        val parked = closed.with(4, 0x02).with(6, 0x02)
        // No card broadcast is sent here, yet closing is allowed: the scooter's rule does not wait
        // for card data the way the car's does.
        assertTrue(scooter.withStatus(parked, null).canCloseVehicle())
        assertFalse(scooter.withStatus(parked.with(6, 0x01), null).canCloseVehicle()) // handlebar up
        assertFalse(scooter.withStatus(parked.with(4, 0x01), null).canCloseVehicle()) // helmet out
    }

    /**
     * Stores a token under a task id that differs per vehicle kind, then creates the activity with
     * the taskId and isScooter extras, without starting it.
     */
    private fun lockScreen(scooter: Boolean): BleLockActivity {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val task = Task.cleaningToDo.copy(id = "task-rules-$scooter")
        LocalDatabase.addBluetoothTokenForTask(context, StartedTask(task, BluetoothToken("INVERS-X", "AAAA", "AAAA", null)))
        val intent = Intent(context, BleLockActivity::class.java).putExtra("taskId", task.id).putExtra("isScooter", scooter)
        return Robolectric.buildActivity(BleLockActivity::class.java, intent).create().get()
    }

    /** Hands the screen status 1, card monitoring and driving information as the BLE service broadcasts them. */
    private fun BleLockActivity.withStatus(status: ByteArray, cards: ByteArray?): BleLockActivity {
        sendBroadcast(Intent(BleConstants.ACTION_STATUS_1_AVAILABLE).putExtra(BleConstants.EXTRA_DATA, status))
        // The driving information is ten zero bytes, so only the status and the cards decide each
        // case.
        sendBroadcast(Intent(BleConstants.ACTION_DRIVING_INFORMATION_AVAILABLE).putExtra(BleConstants.EXTRA_DATA, ByteArray(10)))
        if (cards != null) sendBroadcast(Intent(BleConstants.ACTION_CARD_MONITORING_AVAILABLE).putExtra(BleConstants.EXTRA_DATA, cards))
        // The broadcasts are delivered on the main looper, so it is drained before the caller
        // reads the screen's state.
        shadowOf(Looper.getMainLooper()).idle()
        return this
    }

    private fun ByteArray.with(index: Int, value: Int) = copyOf().also { it[index] = value.toByte() }

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }
}

/*
 * Stand-in for the Invers box, the car's Bluetooth LE peripheral: a device that can't be had here.
 * It runs on Robolectric's Bluetooth shadows and plays the car side of the protocol that
 * module/ble/invers speaks: it advertises its device id to the legacy LE scan, serves the GATT
 * table (car control: authorize, command; car information: challenge, debug, status 1, driving
 * information, card monitoring, GPS, each indicated once its CCCD is enabled), takes the token in
 * chunks (2-byte LE count of the bytes left, then up to 18 bytes) and indicates DEBUG 0x03 when it
 * is not the one it was provisioned with, checks each 20-byte command (LE mask, zeros to 10 bytes,
 * first 10 bytes of HMAC-SHA1(session key, those 10 bytes || last challenge)) and refuses the write
 * when the HMAC is wrong, changes its central lock and immobilizer, issues a new challenge and
 * re-indicates its status. Its answers reach the app on the main looper, as from the Bluetooth stack.
 */
package io.glide.fieldagent.host

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.os.Handler
import android.os.Looper
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.robolectric.Shadows.shadowOf

class InversBox(val deviceId: String, private val token: ByteArray, private val sessionKey: ByteArray, scooter: Boolean) {

    /** Central lock (STATUS_1 byte 1) and immobilizer (byte 2), sent as 01 locked, 02 unlocked. */
    var doorsLocked = true
    var immobilized = true

    /**
     * The sensors' STATUS_1 bytes: [0] engine (01 off, 02 on), [3] doors (01 closed, 02 open),
     * [4] windows of a car (02 open) or helmet of a scooter (01 out, 02 in), [6] handbrake of a car
     * or handlebar of a scooter (01 up, 02 locked), [12] charger (01 out, 02 in), [13..14] range in
     * km (LE). After a change, [sensorsChanged] indicates them.
     */
    val sensors = ByteArray(15).apply {
        this[0] = 1; this[3] = 1; this[4] = if (scooter) 2 else 1; this[6] = if (scooter) 2 else 1; this[12] = 2
        this[13] = 0x2C; this[14] = 0x01
    }

    /** CARD_MONITORING: key, fuel card, parking card (01 out, 02 in). */
    val cards = byteArrayOf(2, 2, 2)
    var fuelLevel = 62
    var mileageTenthsKm = 123456
    var latitude = 48.8491f
    var longitude = 2.2833f

    val device: BluetoothDevice
    private val handler = Handler(Looper.getMainLooper())
    private val random = SecureRandom()
    private val advertisement: ByteArray
    private var link: Link? = null

    private val control = BluetoothGattService(uuid("869CEF80"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val information = BluetoothGattService(uuid("869CEFA0"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val authorize = characteristic(control, "869CEF82", PROPERTY_WRITE)
    private val command = characteristic(control, "869CEF84", PROPERTY_WRITE)
    private val challenge = characteristic(information, "869CEFA2", PROPERTY_INDICATE)
    private val debug = characteristic(information, "869CEFB0", PROPERTY_INDICATE)
    private val status1 = characteristic(information, "869CEFA5", PROPERTY_INDICATE)
    private val drivingInformation = characteristic(information, "869CEFA3", PROPERTY_INDICATE)
    private val cardMonitoring = characteristic(information, "869CEFAA", PROPERTY_INDICATE)
    private val gps = characteristic(information, "869CEFA8", PROPERTY_INDICATE)

    init {
        val hash = deviceId.hashCode()
        val address = "02:1B:%02X:%02X:%02X:%02X".format(hash ushr 24 and 0xFF, hash ushr 16 and 0xFF, hash ushr 8 and 0xFF, hash and 0xFF)
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        shadowOf(device).setName(deviceId)
        shadowOf(device).setGattConnectionInterceptor { gatt -> Link(gatt).open() }
        val name = deviceId.toByteArray()
        advertisement = byteArrayOf(2, 0x01, 0x06, (name.size + 1).toByte(), 0x09) + name
        advertise()
    }

    /** Indicates the current status after a change of [sensors], [cards] or the readings. */
    fun sensorsChanged() {
        link?.takeIf { it.authorized }?.indicateStatus()
    }

    /** Advertises once a second while no phone is connected, to every running legacy LE scan. */
    private fun advertise() {
        if (link == null) {
            val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
            adapter.leScanCallbacks.toList().forEach { it.onLeScan(device, -60, advertisement) }
        }
        handler.postDelayed(::advertise, 1000)
    }

    /** One GATT connection of the phone: the box's answers to its writes. */
    private inner class Link(gatt: BluetoothGatt) : PeripheralLink(gatt) {
        private val tokenIn = ByteArrayOutputStream()
        private var tokenLeft = 0
        private var lastChallenge = ByteArray(0)
        var authorized = false

        fun open() = open(device.address, listOf(control, information), information.characteristics)

        override fun connected(up: Boolean) {
            if (up) link = this else if (link === this) link = null
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val value = characteristic.value ?: ByteArray(0)
            val answer = when (characteristic.uuid) {
                authorize.uuid -> takeTokenPart(value)
                command.uuid -> execute(value)
                else -> BluetoothGatt.GATT_WRITE_NOT_PERMITTED
            }
            later { app.onCharacteristicWrite(gatt, characteristic, answer) }
        }

        private fun takeTokenPart(part: ByteArray): Int {
            val left = if (part.size < 3) -1 else (part[0].toInt() and 0xFF) or (part[1].toInt() and 0xFF shl 8)
            val size = part.size - 2
            if (left < size || size > 18 || (tokenIn.size() > 0 && left != tokenLeft)) {
                tokenIn.reset()
                notify(debug, byteArrayOf(0x05)) // TOKEN_ERROR_FORMATTING
                return BluetoothGatt.GATT_SUCCESS
            }
            tokenIn.write(part, 2, size)
            tokenLeft = left - size
            if (tokenLeft == 0) {
                val received = tokenIn.toByteArray()
                tokenIn.reset()
                if (MessageDigest.isEqual(received, token)) {
                    authorized = true
                    newChallenge()
                    indicateStatus()
                } else {
                    notify(debug, byteArrayOf(0x03)) // TOKEN_ERROR_HMAC
                }
            }
            return BluetoothGatt.GATT_SUCCESS
        }

        private fun execute(signed: ByteArray): Int {
            if (!authorized || signed.size != 20) return BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION
            val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(sessionKey, "HmacSHA1")) }
            val expected = mac.doFinal(signed.copyOfRange(0, 10) + lastChallenge).copyOf(10)
            val valid = MessageDigest.isEqual(expected, signed.copyOfRange(10, 20))
            if (valid) {
                val mask = ByteBuffer.wrap(signed, 0, 4).order(ByteOrder.LITTLE_ENDIAN).int
                if (mask and 0x01 != 0) doorsLocked = true
                if (mask and 0x02 != 0) doorsLocked = false
                if (mask and 0x04 != 0) immobilized = true
                if (mask and 0x08 != 0) immobilized = false
            }
            newChallenge()
            if (valid) notify(status1, status1())
            return if (valid) BluetoothGatt.GATT_SUCCESS else BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION
        }

        private fun newChallenge() {
            lastChallenge = ByteArray(16).also { random.nextBytes(it) }
            notify(challenge, lastChallenge)
        }

        fun indicateStatus() {
            val le = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
            notify(status1, status1())
            notify(drivingInformation, le.putShort(0, fuelLevel.toShort()).putInt(6, mileageTenthsKm).array().copyOf(10))
            notify(cardMonitoring, cards.copyOf())
            notify(gps, ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                .putFloat(latitude).putFloat(longitude).putInt((System.currentTimeMillis() / 1000).toInt()).array())
        }

        private fun status1() = sensors.copyOf().also {
            it[1] = if (doorsLocked) 1 else 2
            it[2] = if (immobilized) 1 else 2
        }
    }

    companion object {
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        private fun uuid(first: String) = UUID.fromString("$first-B058-11E4-AB27-00025B03E1F4")

        private fun characteristic(service: BluetoothGattService, first: String, properties: Int) =
            BluetoothGattCharacteristic(uuid(first), properties, BluetoothGattCharacteristic.PERMISSION_WRITE or BluetoothGattCharacteristic.PERMISSION_READ).also {
                if (properties == PROPERTY_INDICATE) {
                    it.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
                }
                service.addCharacteristic(it)
            }

        /** Places a box provisioned with a vehicle's Bluetooth token (the backend's JSON: deviceId, token, sessionKey) within the phone's reach. */
        fun place(bluetoothToken: JsonObject, scooter: Boolean = false) = InversBox(
            bluetoothToken.get("deviceId").asString,
            Base64.getDecoder().decode(bluetoothToken.get("token").asString),
            Base64.getDecoder().decode(bluetoothToken.get("sessionKey").asString),
            scooter,
        )
    }
}

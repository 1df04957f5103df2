/*
 * Stand-in for a car with a virtual-key box, a device that can't be had here. It runs on Robolectric's
 * Bluetooth shadows and plays the car side of the SDK's protocol (VksGattService, VksProfile,
 * VirtualKeySessionSw): it advertises, as manufacturer data, the access code of the hour made from
 * the identity key that it shares with the key server (KeyServer); it serves the VKS GATT service;
 * it takes a key token uploaded over TokenCtrl / TokenData, checks that the key server signed it for
 * this car and that it is valid now, and answers with a response token (tag 3): a new device key and
 * PIN encrypted with the phone's key that the token names, signed with the car's own key; it bonds
 * with the phone that gives that PIN; then it runs each command whose sequence and MAC (HMAC-SHA256
 * with the device key) are right and whose anti-delay value is fresh, answers with its own sequence
 * and MAC, and reports the phone entering the start area once driving is enabled. Its answers reach
 * the app on the main looper, as from the Bluetooth stack.
 */
package io.glide.fieldagent.host

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.nimbusds.jose.crypto.ECDSAVerifier
import com.nimbusds.jose.jwk.RSAKey
import com.nimbusds.jose.util.Base64URL
import com.nimbusds.jwt.SignedJWT
import fr.pelderio.sop.vk.internal.Jwt
import fr.pelderio.sop.vk.internal.ble.VksGattService
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.util.Base64
import java.util.Date
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class VirtualKeyCar(val vin: String) {
    var doorsLocked = true
    var driveEnabled = false
    /** A door left open: the car refuses to lock. */
    var doorOpen = false
    /** Whether the phone lies on the car's drop zone, in the start area. */
    var phoneInStartArea = true
    /** How many key tokens it has taken and answered. */
    var tokensTaken = 0
        private set
    /** Whether a phone has bonded with the PIN of its response token. */
    var bonded = false
        private set

    val device: BluetoothDevice
    /** Whether a phone is connected to it. */
    val connected: Boolean get() = link != null
    private val context = RuntimeEnvironment.getApplication()
    private val handler = Handler(Looper.getMainLooper())
    private val random = SecureRandom()
    private var link: Link? = null

    // What the car keeps of the last key that provisioned it
    private var deviceKey: ByteArray? = null
    private var tokenHash = ByteArray(0)
    private var pin = ""
    private var phoneSeq = 0
    private var carSeq = 0
    private var nonce = 0
    private var nonceTime = 0L

    private val service = BluetoothGattService(VksGattService.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val tokenCtrl = characteristic(VksGattService.UUID_CHAR_TOKEN_CTRL, PROPERTY_WRITE or PROPERTY_NOTIFY)
    private val tokenData = characteristic(VksGattService.UUID_CHAR_TOKEN_DATA, PROPERTY_WRITE)
    private val tokenResp = characteristic(VksGattService.UUID_CHAR_TOKEN_RESP, PROPERTY_NOTIFY)
    private val command = characteristic(VksGattService.UUID_CHAR_COMMAND, PROPERTY_WRITE)
    private val response = characteristic(VksGattService.UUID_CHAR_RESPONSE, PROPERTY_NOTIFY)

    init {
        val hash = vin.hashCode()
        val address = "02:5C:%02X:%02X:%02X:%02X".format(hash ushr 24 and 0xFF, hash ushr 16 and 0xFF, hash ushr 8 and 0xFF, hash and 0xFF)
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        shadowOf(device).setName(vin)
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE)
        shadowOf(device).setGattConnectionInterceptor { gatt -> Link(gatt).open() }
        advertise()
    }

    /** Advertises once a second while no phone is connected, to every running LE scan that its filters let through. */
    private fun advertise() {
        if (link == null) {
            val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
            val result = ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -60, SystemClock.elapsedRealtimeNanos())
            for (scan in shadowOf(scanner).activeScans.toList()) {
                if (scan.scanFilters().isNotEmpty() && scan.scanFilters().none { it.matches(result) }) continue
                scan.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
                scan.pendingIntent()?.send(context, 0, Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, arrayListOf(result)))
            }
        }
        handler.postDelayed(::advertise, 1000)
    }

    /** Flags, then manufacturer data: the first 6 bytes of HMAC-SHA256(identity key of the hour, hour as LE int32). */
    private fun advertisement(): ByteArray {
        val hour = System.currentTimeMillis() / 1000 / VksGattService.BLE_VKS_ADVERTISEMENT_LIFESPAN
        val identityKey = Base64.getDecoder().decode(KeyServer.identityKey(vin, hour))
        val code = hmac(identityKey, le32(hour.toInt())).copyOf(VksGattService.BLE_VKS_ADVERTISEMENT_MANUF_SIZE)
        val manufacturer = VksGattService.BLE_VKS_ADVERTISEMENT_MANUF_CODES[0]
        return byteArrayOf(2, 0x01, 0x06, (3 + code.size).toByte(), 0xFF.toByte(), manufacturer.toByte(), (manufacturer shr 8).toByte()) + code
    }

    /** One GATT connection of the phone: the car's answers to its writes. */
    private inner class Link(gatt: BluetoothGatt) : PeripheralLink(gatt) {
        private var packetSize = 20
        private val upload = ByteArrayOutputStream()
        private var uploadSizes = IntArray(0)
        private var answer = ByteArray(0)
        private var answerSent = 0

        fun open() = open(device.address, listOf(service), service.characteristics)

        override fun connected(up: Boolean) {
            if (up) link = this else if (link === this) link = null
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            packetSize = mtu - 3
            later { app.onMtuChanged(gatt, mtu, status) }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val value = characteristic.value?.copyOf() ?: ByteArray(0)
            later {
                app.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS)
                when (characteristic.uuid) {
                    tokenCtrl.uuid -> takeTokenControl(value)
                    tokenData.uuid -> takeTokenPart(value)
                    command.uuid -> execute(value)
                }
            }
        }

        /** START_UPLOAD announces the sizes of the token's parts; READY_TO_RECEIVE asks for the next packet of the answer. */
        private fun takeTokenControl(value: ByteArray) {
            when (value.firstOrNull()) {
                VksGattService.BLE_VKS_TOKEN_CTRL_OPCODE_START_UPLOAD -> {
                    if (value.size < VksGattService.BLE_VKS_TOKEN_CTRL_SIZE || value[2].toInt() != VksGattService.BLE_VKS_TOKEN_CTRL_TAG_PROV_JWT) {
                        return notify(tokenCtrl, byteArrayOf(VksGattService.BLE_VKS_TOKEN_CTRL_OPCODE_FAIL))
                    }
                    uploadSizes = intArrayOf(le16(value, 3), le16(value, 5), le16(value, 7))
                    upload.reset()
                    notify(tokenCtrl, byteArrayOf(VksGattService.BLE_VKS_TOKEN_CTRL_OPCODE_READY_TO_RECEIVE, 0))
                }
                VksGattService.BLE_VKS_TOKEN_CTRL_OPCODE_READY_TO_RECEIVE -> if (answerSent < answer.size) {
                    val end = minOf(answer.size, answerSent + packetSize)
                    notify(tokenResp, answer.copyOfRange(answerSent, end))
                    answerSent = end
                }
            }
        }

        private fun takeTokenPart(part: ByteArray) {
            upload.write(part)
            if (upload.size() < uploadSizes.sum()) return
            val bytes = upload.toByteArray()
            upload.reset()
            val (headerSize, payloadSize) = uploadSizes
            val token = Jwt.create(bytes, headerSize, payloadSize, bytes.size - headerSize - payloadSize)
            val phoneKey = provisioningKey(token) ?: return notify(tokenCtrl, byteArrayOf(VksGattService.BLE_VKS_TOKEN_CTRL_OPCODE_FAIL))

            val newDeviceKey = ByteArray(16).also { random.nextBytes(it) }
            val newPin = (0 until VksGattService.BLE_VKS_TOKEN_RSP_PIN_SIZE).joinToString("") { random.nextInt(10).toString() }
            val encrypted = Cipher.getInstance("RSA/ECB/PKCS1Padding").run {
                init(Cipher.ENCRYPT_MODE, phoneKey.toRSAPublicKey())
                doFinal(newDeviceKey + newPin.toByteArray(Charsets.US_ASCII))
            }
            val signature = Signature.getInstance("SHA256withRSA").run {
                initSign(KeyServer.carKey(vin).toRSAPrivateKey())
                update(encrypted)
                sign()
            }
            tokensTaken++
            deviceKey = newDeviceKey
            tokenHash = token.hash
            pin = newPin
            phoneSeq = 0
            carSeq = 0
            bonded = false
            shadowOf(device).setBondState(BluetoothDevice.BOND_NONE)
            shadowOf(device).setCreatedBond(true)
            awaitBonding()

            val header = """{"alg":"RS256","enc":"RSA1_5"}""".toByteArray()
            answer = header + encrypted + signature
            answerSent = 0
            notify(tokenCtrl, byteArrayOf(VksGattService.BLE_VKS_TOKEN_CTRL_OPCODE_RESPONSE, 1, 3) +
                le16(header.size) + le16(encrypted.size) + le16(signature.size))
        }

        /** The phone's encryption key of a token that the key server signed for this car and that is valid now. */
        private fun provisioningKey(token: Jwt): RSAKey? = try {
            val jwt = SignedJWT(Base64URL.encode(token.header), Base64URL.encode(token.payload), Base64URL.encode(token.signature))
            val claims = jwt.jwtClaimsSet
            val now = Date()
            if (jwt.verify(ECDSAVerifier(KeyServer.issuerPublicKey)) && claims.subject == vin &&
                !now.before(claims.notBeforeTime) && now.before(claims.expirationTime)) {
                RSAKey.parse(claims.getJSONObjectClaim("spk"))
            } else null
        } catch (e: Exception) {
            null
        }

        /** A command: sequence (LE), opcode, 7 parameter bytes, MAC. One with a stale sequence or a wrong MAC is ignored. */
        private fun execute(cmd: ByteArray) {
            val key = deviceKey ?: return
            if (!bonded || cmd.size != VksGattService.BLE_VKS_COMMAND_SIZE) return
            val seq = ByteBuffer.wrap(cmd).order(ByteOrder.LITTLE_ENDIAN).int
            val mac = hmac(key, tokenHash + cmd.copyOf(VksGattService.BLE_VKS_COMMAND_OFFSET_MAC)).copyOf(VksGattService.BLE_VKS_COMMAND_SIZE_MAC)
            if (seq <= phoneSeq || !MessageDigest.isEqual(mac, cmd.copyOfRange(VksGattService.BLE_VKS_COMMAND_OFFSET_MAC, cmd.size))) return
            phoneSeq = seq
            val opcode = cmd[VksGattService.BLE_VKS_COMMAND_OFFSET_CMD]
            val params = ByteArray(VksGattService.BLE_VKS_RESPONSE_SIZE_PARAMS)
            val ok = when (opcode) {
                VksGattService.BLE_VKS_COMMAND_HELLO -> {
                    nonce = random.nextInt(Int.MAX_VALUE / 2)
                    nonceTime = System.currentTimeMillis()
                    le32(nonce).copyInto(params)
                    true
                }
                VksGattService.BLE_VKS_COMMAND_UNLOCK_NODRIVE -> fresh(cmd).also { if (it) doorsLocked = false }
                VksGattService.BLE_VKS_COMMAND_UNLOCK -> fresh(cmd).also { if (it) { doorsLocked = false; driveEnabled = true } }
                VksGattService.BLE_VKS_COMMAND_ENABLE_DRIVE -> fresh(cmd).also { if (it) driveEnabled = true }
                VksGattService.BLE_VKS_COMMAND_LOCK -> (!doorOpen).also { if (it) { doorsLocked = true; driveEnabled = false } }
                VksGattService.BLE_VKS_COMMAND_BYE -> true
                else -> false
            }
            respond(if (ok) (opcode.toInt() or 0x80).toByte() else VksGattService.BLE_VKS_RESPONSE_FAIL, params)
            if (ok && opcode == VksGattService.BLE_VKS_COMMAND_ENABLE_DRIVE && phoneInStartArea) {
                respond(VksGattService.BLE_VKS_RESPONSE_ASYNC_ENTER_START_AREA, ByteArray(VksGattService.BLE_VKS_RESPONSE_SIZE_PARAMS))
            }
        }

        /** Anti-delay: the command carries the last HELLO's nonce plus the milliseconds since, which must not outrun the car's clock. */
        private fun fresh(cmd: ByteArray): Boolean {
            val elapsed = ByteBuffer.wrap(cmd, VksGattService.BLE_VKS_COMMAND_OFFSET_PARAMS, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() - nonce
            return nonceTime > 0 && elapsed in 0..(System.currentTimeMillis() - nonceTime + 1000)
        }

        private fun respond(opcode: Byte, params: ByteArray) {
            val rsp = le32(++carSeq) + byteArrayOf(opcode) + params
            notify(response, rsp + hmac(deviceKey!!, tokenHash + rsp).copyOf(VksGattService.BLE_VKS_RESPONSE_SIZE_MAC))
        }
    }

    /**
     * The phone's Bluetooth stack and the car pairing: once the phone asks to bond (createBond), the stack
     * broadcasts BONDING and a PIN pairing request; the bond holds when the phone gave the car's PIN.
     */
    private fun awaitBonding() {
        if (device.bondState != BluetoothDevice.BOND_BONDED) return run { handler.postDelayed(::awaitBonding, 50) }
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDING)
        bondState(BluetoothDevice.BOND_BONDING)
        handler.postDelayed({
            context.sendOrderedBroadcast(Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN), null)
        }, 20)
        handler.postDelayed({
            bonded = shadowOf(device).pin?.let { String(it, Charsets.US_ASCII) } == pin
            val state = if (bonded) BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE
            shadowOf(device).setBondState(state)
            shadowOf(device).setCreatedBond(false)
            bondState(state)
        }, 50)
    }

    private fun bondState(state: Int) {
        context.sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state))
    }

    private fun characteristic(uuid: UUID, properties: Int) =
        BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_WRITE or BluetoothGattCharacteristic.PERMISSION_READ).also {
            if (properties and PROPERTY_NOTIFY != 0) {
                it.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
            }
            service.addCharacteristic(it)
        }

    companion object {
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        private fun hmac(key: ByteArray, data: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }

        private fun le32(value: Int) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array()
        private fun le16(value: Int) = byteArrayOf(value.toByte(), (value shr 8).toByte())
        private fun le16(bytes: ByteArray, offset: Int) = (bytes[offset].toInt() and 0xFF) or (bytes[offset + 1].toInt() and 0xFF shl 8)
    }
}

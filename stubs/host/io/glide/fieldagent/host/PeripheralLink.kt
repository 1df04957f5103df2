/*
 * Part of the stand-in Bluetooth LE devices (InversBox, VirtualKeyCar), which can't be had here: one GATT
 * connection of the phone on Robolectric's Bluetooth shadows. It serves the device's services, takes the
 * phone's CCCD writes, and hands the phone's callback each answer later, on the main looper, as the
 * Bluetooth stack does, dropping those still on their way when the link goes down; the device itself
 * answers the characteristic writes.
 */
package io.glide.fieldagent.host

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.Looper
import java.util.UUID
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt

abstract class PeripheralLink(protected val gatt: BluetoothGatt) : BluetoothGattCallback() {
    protected val shadow: ShadowBluetoothGatt = shadowOf(gatt)
    protected val app: BluetoothGattCallback = shadow.gattCallback
    private val handler = Handler(Looper.getMainLooper())
    private val notified = mutableSetOf<UUID>()

    /** Takes over the connection: serves [services], whose notifying characteristics the phone may enable, and connects. */
    fun open(address: String, services: List<BluetoothGattService>, notifying: List<BluetoothGattCharacteristic>) {
        shadow.setGattCallback(this)
        services.forEach { shadow.addDiscoverableService(it) }
        notifying.forEach { shadow.allowCharacteristicNotification(it) }
        later { shadow.notifyConnection(address) }
    }

    /** The link is up, or down. */
    protected abstract fun connected(up: Boolean)

    protected fun later(delayMs: Long = 0, block: () -> Unit) {
        handler.postDelayed({ if (!shadow.isClosed) block() }, delayMs)
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        connected(newState == BluetoothProfile.STATE_CONNECTED)
        // a link that goes down loses what it still carried: none of it reaches the phone after
        if (newState == BluetoothProfile.STATE_DISCONNECTED) handler.removeCallbacksAndMessages(null)
        later { app.onConnectionStateChange(gatt, status, newState) }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        later { app.onServicesDiscovered(gatt, status) }
    }

    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        val uuid = descriptor.characteristic.uuid
        if (descriptor.value contentEquals BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) notified -= uuid else notified += uuid
        later { app.onDescriptorWrite(gatt, descriptor, status) }
    }

    /** Radio latency: a notification or indication reaches the phone after the answer to the write that caused it. */
    protected fun notify(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        if (characteristic.uuid !in notified) return
        later(20) {
            characteristic.value = value
            @Suppress("DEPRECATION")
            app.onCharacteristicChanged(gatt, characteristic)
        }
    }
}

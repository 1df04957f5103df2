/*
 * Carries Bluetooth credentials for a device; every field, including the key map, may be null.
 */
package io.glide.fieldagent.models

data class BluetoothToken(
    val deviceId: String?,
    val token: String?,
    val sessionKey: String?,
    val vehicleKeys: Map<String, String>?,
)

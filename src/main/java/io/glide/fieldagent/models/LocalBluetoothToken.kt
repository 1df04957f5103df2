/*
 * Stores one Room row per task id holding the bluetooth key data of a started task, with named
 * entries of its vehicleKeys map flattened into columns. systemType classifies a row from those
 * fields, and each is-flag recomputes it on every read, so changing a field changes the flags.
 */
package io.glide.fieldagent.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity
data class LocalBluetoothToken constructor(
    @get:PrimaryKey val taskId: String,
    val deviceId: String?,
    var downloaded: Boolean = false,
    val driveKey: String?,
    val mibCIPU: String?,
    val mibUserId: String?,
    val provider:String?,
    val sessionKey: String?,
    val spInfoToken:String?,
    val timestamp: Long = Date().time,
    val token: String?
) {
    // Convenience constructor.
    constructor(startedTask: StartedTask) : this(
        startedTask.vehicleTask.id,
        startedTask.bluetoothToken?.deviceId,
        false,
        startedTask.bluetoothToken?.vehicleKeys?.get("driveKey"),
        startedTask.bluetoothToken?.vehicleKeys?.get("movinblue_cidpu"),
        startedTask.bluetoothToken?.vehicleKeys?.get("movinblue_key_user_id"),
        startedTask.bluetoothToken?.vehicleKeys?.get("provider"),
        startedTask.bluetoothToken?.sessionKey,
        startedTask.bluetoothToken?.vehicleKeys?.get("spInfoToken"),
        Date().time,
        startedTask.bluetoothToken?.token
    )

    /**
     * Checks run in order: a non-empty token, sessionKey and deviceId give INVERSE whatever the
     * provider; otherwise provider must equal exactly "movinblue" or "virtualkey". A null or other
     * provider gives null.
     */
    fun systemType(): SystemType? {
        if (this.token.isNullOrEmpty().not() &&
            this.sessionKey.isNullOrEmpty().not() &&
            this.deviceId.isNullOrEmpty().not()
        ) {
            return SystemType.INVERSE
        }
        if (this.provider.equals("movinblue")) {
            return SystemType.MOVINBLUE
        }
        if (this.provider.equals("virtualkey")) {
            return SystemType.VIRTUALKEY
        }
        return null
    }

    /**
     * True for any of the three recognised systems.
     */
    val isBLE: Boolean
        get() = this.systemType() != null

    val isInvers: Boolean
        get() = this.systemType() == SystemType.INVERSE

    val isMIB: Boolean
        get() = this.systemType() == SystemType.MOVINBLUE

    val isVK: Boolean
        get() = this.systemType() == SystemType.VIRTUALKEY
}

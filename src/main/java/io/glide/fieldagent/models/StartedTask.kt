/*
 * Pairs a started Task with a BluetoothToken that may be null.
 */
package io.glide.fieldagent.models

data class StartedTask(
    val vehicleTask: Task,
    val bluetoothToken: BluetoothToken?
)

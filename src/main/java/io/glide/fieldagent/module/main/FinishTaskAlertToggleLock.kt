/*
 * Each call flips the shared didLockTheVehicle flag, which decides whether the confirm handler
 * finishes.
 */
package io.glide.fieldagent.module.main

import androidx.compose.runtime.MutableState

internal class FinishTaskAlertToggleLock(
    private val didLockTheVehicle: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        didLockTheVehicle.value = !didLockTheVehicle.value
    }
}

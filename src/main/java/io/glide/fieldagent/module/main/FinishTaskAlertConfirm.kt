/*
 * Confirm handler that calls onFinish only while didLockTheVehicle is true. When the flag is
 * false, a click does nothing.
 */
package io.glide.fieldagent.module.main

import androidx.compose.runtime.MutableState

internal class FinishTaskAlertConfirm(
    private val onFinish: () -> Unit,
    private val didLockTheVehicle: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        if (didLockTheVehicle.value) {
            onFinish()
        }
    }
}

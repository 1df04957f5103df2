/*
 * Sends an unlock request for one vehicle through ApiService, using the session's auth token. A
 * caller-owned loading flag is set while the call runs, and any FAError it throws is stored in a
 * shared error state for the UI.
 */
package io.glide.fieldagent.module.main

import androidx.compose.runtime.MutableState
import io.glide.fieldagent.models.FAError
import io.glide.fieldagent.models.Session
import io.glide.fieldagent.models.Vehicle
import io.glide.fieldagent.network.ApiService

internal suspend fun unlockVehicle(
    session: Session,
    vehicle: Vehicle,
    isLoading: MutableState<Boolean>,
    error: MutableState<FAError?>
) {
    try {
        isLoading.value = true
        ApiService.unlock(session.authToken, vehicle)
        isLoading.value = false
    } catch (e: FAError) {
        error.value = e
        isLoading.value = false
    }
}

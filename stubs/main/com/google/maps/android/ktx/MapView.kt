/*
 * Stand-in for the maps Kotlin extensions (their map classes need the Play services app, which the
 * Robolectric host lacks): awaitMap suspends until MapView.getMapAsync hands the map over.
 */
package com.google.maps.android.ktx

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

suspend fun MapView.awaitMap(): GoogleMap = suspendCoroutine { continuation ->
    getMapAsync { continuation.resume(it) }
}

/*
 * A latitude/longitude pair; each read of latLng builds a new Maps LatLng.
 */
package io.glide.fieldagent.models

import com.google.android.gms.maps.model.LatLng

data class Coordinates(
    val latitude: Double,
    val longitude: Double
) {
    val latLng: LatLng
        get() = LatLng(latitude, longitude)
}

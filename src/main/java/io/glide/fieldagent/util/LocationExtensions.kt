/*
 * Converts an Android Location into a Maps LatLng, carrying over only latitude and longitude.
 */
package io.glide.fieldagent.util

import android.location.Location
import com.google.android.gms.maps.model.LatLng

fun Location.toLatLng() = LatLng(this.latitude, this.longitude)

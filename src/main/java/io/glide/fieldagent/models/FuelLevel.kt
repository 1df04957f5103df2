/*
 * Holds a fuel percentage and when it was last changed, if known.
 */
package io.glide.fieldagent.models

import java.util.Date

data class FuelLevel(
    val percentage: Int,
    val lastModifiedDate: Date?
)

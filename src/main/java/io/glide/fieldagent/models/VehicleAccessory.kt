/*
 * Optional equipment a Vehicle can list in its accessories field.
 */
package io.glide.fieldagent.models

enum class VehicleAccessory {
    AIR_CONDITIONING,
    LARGE_TRUCK,
    FOLDING_SEATS,
    RADIO_CD,
    BLUETOOTH,
    GPS
}

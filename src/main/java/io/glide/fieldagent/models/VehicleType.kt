/*
 * Vehicle categories; MOTOR_SCOOTER makes Vehicle.isScooter default to true.
 */
package io.glide.fieldagent.models

enum class VehicleType {
    PASSENGER,
    COMMERCIAL,
    MOTOR_SCOOTER
}

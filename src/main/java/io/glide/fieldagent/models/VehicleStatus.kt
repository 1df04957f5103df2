/*
 * Operational states for a vehicle; Vehicle itself holds no status field.
 */
package io.glide.fieldagent.models

enum class VehicleStatus {
    INACTIVE,
    READY,
    REPARATION,
    CLEANING,
    INTERVENTION,
    MAINTENANCE,
    RENTED_IN_RRS
}

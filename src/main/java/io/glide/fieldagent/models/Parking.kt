/*
 * Holds one parking within a Site: its identity, optional coordinates, boolean access and
 * equipment flags, optional free text and an integer radius. As a data class it compares and
 * copies by all twelve constructor fields.
 */
package io.glide.fieldagent.models

import java.util.UUID

data class Parking(
    val id: String,
    val name: String,
    val site: Site,
    val coordinates: Coordinates?,
    val alwaysOpen: Boolean,
    val privateAccess: Boolean,
    val disabledAccess: Boolean,
    val electricCharging: Boolean,
    val additionalInformation: String?,
    val gsmConnection: Boolean,
    val pluggedCheck: Boolean,
    val radius: Int,
) {
    companion object {
        /**
         * Sample parking on Site.paris1E with every flag true, no coordinates and radius 500; its
         * id is a fresh random UUID each process run, so it never matches across launches.
         */
        val gramont = Parking(
            id = UUID.randomUUID().toString(),
            name = "Exemple",
            site = Site.paris1E,
            coordinates = null,
            alwaysOpen = true,
            privateAccess = true,
            disabledAccess = true,
            electricCharging = true,
            additionalInformation = "fleet.example HQ",
            gsmConnection = true,
            pluggedCheck = true,
            radius = 500
        )
    }
}

/*
 * Describes a site by id, name, postal Address and an integer timeUnitOfBooking; a Parking points
 * to its site through its site field.
 */
package io.glide.fieldagent.models

import java.util.UUID

data class Site(
    val id: String,
    val name: String,
    val address: Address,
    val timeUnitOfBooking: Int
) {
    companion object {
        /**
         * Sample site used by Parking.gramont; its id is a new random UUID per process.
         */
        val paris1E = Site(
            id = UUID.randomUUID().toString(),
            name = "Paris 1e",
            address = Address(
                "12 rue de l'Exemple",
                "Paris",
                "75000",
                "France",
                "12 rue de l'Exemple, 75000, Paris, France"
            ),
            timeUnitOfBooking = 100
        )
    }
}

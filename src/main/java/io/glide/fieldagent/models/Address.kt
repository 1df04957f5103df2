/*
 * Plain value holder for a postal address; only the postal code may be null.
 */
package io.glide.fieldagent.models

data class Address(
    val streetName: String,
    val city: String,
    val postalCode: String?,
    val country: String,
    val formattedAddress: String,
)

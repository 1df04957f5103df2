/*
 * Holds the data for one fleet vehicle: its identity, specifications, fuel state, parking location
 * and optional coordinates. Two flags, isScooter and isElectric, take defaults from type and
 * fuelType. The name property and getPrettyName build display text from these fields. The
 * companion object provides one ready-made sample vehicle.
 */
package io.glide.fieldagent.models

import android.content.Context
import android.text.Html
import io.glide.fieldagent.R
import java.util.UUID

/**
 * isScooter and isElectric are only defaults, evaluated from type and fuelType at construction; a
 * caller that passes them explicitly keeps whatever values it passes.
 */
data class Vehicle(val id: String,
                   val brand: String,
                   val model: String,
                   val version: String,
                   val registrationNumber: String,
                   val fuelType: FuelType,
                   val fuelLevel: FuelLevel?,
                   val transmissionType: TransmissionType,
                   val pictureUrl: String?,
                   val serviceLevel: ServiceLevel,
                   val seats: Int,
                   val category: String,
                   val color: String,
                   val accessories: List<VehicleAccessory>,
                   val type: VehicleType,
                   val systemType: SystemType,
                   val parking: Parking,
                   val coordinates: Coordinates?,
                   val isScooter: Boolean = type == VehicleType.MOTOR_SCOOTER,
                   val isElectric: Boolean = fuelType == FuelType.ELECTRIC) {

    /**
     * Version comes before model, so the sample gives "Renault 001 - Zoe".
     */
    val name: String
        get() = "$brand $version - $model"

    /**
     * The one-argument Html.fromHtml is deprecated from Android API 24, hence the suppression.
     */
    @Suppress("DEPRECATION")
    fun getPrettyName(context: Context): CharSequence {
        // Puts name and registrationNumber into the resource's placeholders, then parses the
        // filled string as HTML so markup in the resource renders as styled text.
        return Html.fromHtml(context.getString(R.string.can_name_placeholder, name, registrationNumber))
    }


    companion object {

        /**
         * The random id is generated once, when the companion object initialises, so it stays the
         * same for the whole process and changes on the next run.
         */
        val zoe = Vehicle(id = UUID.randomUUID().toString(),
                brand = "Renault",
                model = "Zoe",
                version = "001",
                registrationNumber = "AB-123-CD",
                fuelType = FuelType.ELECTRIC,
                fuelLevel = FuelLevel(50, null),
                transmissionType = TransmissionType.AUTOMATIC,
                pictureUrl = "https://images.pexels.com/photos/170811/pexels-photo-170811.jpeg",
                serviceLevel = ServiceLevel.BASIC,
                seats = 5,
                category = "A",
                color = "White",
                accessories = listOf(VehicleAccessory.AIR_CONDITIONING, VehicleAccessory.BLUETOOTH, VehicleAccessory.GPS),
                type = VehicleType.COMMERCIAL,
                systemType = SystemType.VIRTUALKEY,
                parking = Parking.gramont,
                coordinates = null
        )
    }
}

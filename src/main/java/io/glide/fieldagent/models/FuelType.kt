/*
 * Lists vehicle fuel kinds and maps each to a localized label and an icon drawable. Both mappings
 * are exhaustive when expressions, so a new constant needs an entry in each.
 */
package io.glide.fieldagent.models

import android.content.Context

import io.glide.fieldagent.R

enum class FuelType {
    ELECTRIC,
    PETROL,
    DIESEL,
    HYBRID,
    LPG;

    fun description(context: Context): String {
        return when (this) {
            ELECTRIC -> context.getString(R.string.fuel_type_electric)
            PETROL -> context.getString(R.string.fuel_type_petrol)
            DIESEL -> context.getString(R.string.fuel_type_diesel)
            HYBRID -> context.getString(R.string.fuel_type_hybrid)
            LPG -> context.getString(R.string.fuel_type_lpg)
        }
    }

    /**
     * Icons are shared between kinds: HYBRID and LPG both use the general drawable.
     */
    val resId: Int
        get() = when (this) {
            ELECTRIC -> R.drawable.ic_fuel_type_electric
            PETROL -> R.drawable.ic_fuel_type_diesel
            DIESEL -> R.drawable.ic_fuel_type_diesel
            HYBRID -> R.drawable.ic_fuel_type_general
            LPG -> R.drawable.ic_fuel_type_general
        }
}

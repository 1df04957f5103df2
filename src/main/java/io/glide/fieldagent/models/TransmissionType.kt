/*
 * Two transmission kinds, each mapped to an icon resource and a localized label through exhaustive
 * when expressions, so any added value must be handled in both methods.
 */
package io.glide.fieldagent.models

import android.content.Context

import androidx.annotation.DrawableRes

import io.glide.fieldagent.R

enum class TransmissionType {
    AUTOMATIC,
    MANUAL;

    @DrawableRes
    fun getResId(): Int {
        return when (this) {
            AUTOMATIC -> R.drawable.ic_transmission_automatic
            MANUAL -> R.drawable.ic_transmission_manual
        }
    }

    fun description(context: Context): String {
        return when (this) {
            AUTOMATIC -> context.getString(R.string.transmission_type_automatic)
            MANUAL -> context.getString(R.string.transmission_type_manual)
        }
    }
}

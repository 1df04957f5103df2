/*
 * Three service levels; declaration order BASIC, GOLD, PREMIUM fixes their ordinals.
 */
package io.glide.fieldagent.models

enum class ServiceLevel {
    BASIC,
    GOLD,
    PREMIUM
}

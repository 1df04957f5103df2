/*
 * Five system kinds; their declaration order fixes each constant's ordinal.
 */
package io.glide.fieldagent.models

enum class SystemType {
    CONVADIS,
    RACCESS,
    INVERSE,
    VIRTUALKEY,
    MOVINBLUE
}

/*
 * Four sort keys: type, status, start date and end date.
 */
package io.glide.fieldagent.models

enum class SortProperty {
    TYPE,
    STATUS,
    START_DATE,
    END_DATE
}

/*
 * Ascending or descending sort direction, used alongside a SortProperty key.
 */
package io.glide.fieldagent.models

enum class SortOrder {
    ASC,
    DESC
}

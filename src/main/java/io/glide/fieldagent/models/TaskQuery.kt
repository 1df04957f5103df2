/*
 * Holds optional task filters (date bounds as strings, status, type, vehicle, sort) plus a page
 * request; DEFAULT leaves every filter null and keeps the default page.
 */
package io.glide.fieldagent.models

import io.glide.fieldagent.network.RequestBodyConvertible

data class TaskQuery(
    val maxEndDate: String?,
    val maxStartDate: String?,
    val minEndDate: String?,
    val minStartDate: String?,
    var page: PageRequest = PageRequest.DEFAULT,
    val sort: TaskSorter?,
    val status: TaskStatus?,
    val type: TaskType?,
    val vehicleId: String?
) : RequestBodyConvertible {
    companion object {
        /**
         * Because page is a var, assigning it on DEFAULT changes this one shared instance for
         * every caller.
         */
        val DEFAULT = TaskQuery(
            vehicleId = null,
            type = null,
            status = null,
            minStartDate = null,
            maxStartDate = null,
            minEndDate = null,
            maxEndDate = null,
            sort = null
        )

    }
}

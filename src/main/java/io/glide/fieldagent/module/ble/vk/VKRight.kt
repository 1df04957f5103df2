/*
 * Holds one vehicle's rights record, with its validity dates, token fields and a download flag.
 */
package io.glide.fieldagent.module.ble.vk

import java.util.Date

/**
 * isExpired is fixed when the object is built: true only if endDate is set and already past.
 */
data class VKRight(
        var id: String?,
        val vehicleId: String?,
        val startDate: Date?,
        val endDate: Date?,
        val rights: String?,
        val spInfoTokenHash: String?,
        val spInfoToken: String?,
        val downloaded: Boolean = false,
        val isExpired : Boolean = endDate != null && endDate.before(Date())
)

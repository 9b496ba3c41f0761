/*
 * Cleans lists of resident records: filterValid runs each item through normalized, which trims
 * every field and rejects records whose trimmed user id is blank.
 */
package com.ixdavo.cloud.network.entity.response

data class DeliveryResidentResponse(
    val userId: String? = null,
    val fullName: String? = null,
    val buildingName: String? = null,
    val unitName: String? = null,
    val roomName: String? = null,
) {
    companion object {
        /**
         * Returns an empty list for null or empty input; otherwise it keeps the input order and
         * drops rejected items.
         */
        fun filterValid(data: List<DeliveryResidentResponse>?): List<DeliveryResidentResponse> {
            if (data.isNullOrEmpty()) {
                return emptyList()
            }
            return data.mapNotNull { item ->
                item.normalized()
            }
        }
    }

    private fun normalized(): DeliveryResidentResponse? {
        // A null or whitespace-only id, such as "  ", becomes empty here and causes the record to
        // be dropped.
        val normalizedUserId = userId?.trim().orEmpty()
        if (normalizedUserId.isEmpty()) {
            return null
        }

        return copy(
            userId = normalizedUserId,
            fullName = fullName?.trim().orEmpty(),
            buildingName = buildingName?.trim().orEmpty(),
            unitName = unitName?.trim().orEmpty(),
            roomName = roomName?.trim().orEmpty(),
        )
    }
}

package pl.fenmevan.gateway.model

/**
 * Neither field is nullable or defaulted, so both must be present.
 */
data class HeartbeatResponse(
    val status: String,
    val device_id: Int,
)

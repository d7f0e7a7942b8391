package pl.fenmevan.gateway.model

/**
 * Both versions are plain strings; no format is checked here.
 */
data class HeartbeatRequest(
    val app_version: String,
    val android_version: String,
)

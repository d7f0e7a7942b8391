package pl.fenmevan.gateway.config

/**
 * Defaults match the values configFlow uses for missing keys.
 */
data class GatewayConfig(
    val baseUrl: String = "",
    val deviceToken: String = "",
    val adminPin: String = "",
    val isConfigured: Boolean = false,
    val lastSyncAt: String = "",
    val lastSyncStatus: String = "unknown",
    val lastSyncMessage: String = "",
)

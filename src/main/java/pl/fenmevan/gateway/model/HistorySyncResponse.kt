package pl.fenmevan.gateway.model

/**
 * imported_count is an Int with no lower bound enforced here.
 */
data class HistorySyncResponse(
    val status: String,
    val imported_count: Int,
)

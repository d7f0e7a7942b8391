package pl.fenmevan.gateway.model

/**
 * received_at is a String, so no timestamp format is enforced.
 */
data class HistoryMessageRequest(
    val from_number: String,
    val body: String,
    val received_at: String,
)

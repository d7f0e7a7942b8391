package pl.fenmevan.gateway.model

/**
 * command_id, message_id and status are required; other fields default to null.
 */
data class SendStatusReport(
    val command_id: Int,
    val message_id: Int,
    val status: String,
    val provider_message_id: String? = null,
    val error_code: String? = null,
    val error_message: String? = null,
)

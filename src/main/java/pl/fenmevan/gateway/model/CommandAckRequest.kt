package pl.fenmevan.gateway.model

/**
 * Only command_id and status are required; error_message defaults to null.
 */
data class CommandAckRequest(
    val command_id: Int,
    val status: String,
    val error_message: String? = null,
)

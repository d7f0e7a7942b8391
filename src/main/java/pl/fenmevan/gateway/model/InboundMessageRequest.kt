package pl.fenmevan.gateway.model

/**
 * Both fields are non-null with no defaults, so both are required.
 */
data class InboundMessageRequest(
    val from_number: String,
    val body: String,
)

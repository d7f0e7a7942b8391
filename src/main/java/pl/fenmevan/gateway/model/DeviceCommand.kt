package pl.fenmevan.gateway.model

/**
 * Only command_id and created_at are required; command_type defaults to send_sms.
 */
data class DeviceCommand(
    val command_id: Int,
    val command_type: String = "send_sms",
    val message_id: Int? = null,
    val to_number: String? = null,
    val body: String? = null,
    val history_days: Int? = null,
    val created_at: String,
)

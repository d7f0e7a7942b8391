package pl.fenmevan.gateway.model

/**
 * Only command_id and created_at are required; command_type defaults to send_sms.
 * Every field has a default, so Gson builds it through the constructor and keeps that default.
 */
data class DeviceCommand(
    val command_id: Int = 0,
    val command_type: String = "send_sms",
    val message_id: Int? = null,
    val to_number: String? = null,
    val body: String? = null,
    val history_days: Int? = null,
    val created_at: String = "",
)

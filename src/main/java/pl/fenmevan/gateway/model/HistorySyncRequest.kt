package pl.fenmevan.gateway.model

/**
 * An empty messages list is accepted; nothing here requires any entries.
 */
data class HistorySyncRequest(
    val messages: List<HistoryMessageRequest>,
)

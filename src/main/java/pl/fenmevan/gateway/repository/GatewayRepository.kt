package pl.fenmevan.gateway.repository

import android.content.Context
import android.provider.Telephony
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import pl.fenmevan.gateway.api.ApiFactory
import pl.fenmevan.gateway.api.GatewayApi
import pl.fenmevan.gateway.config.AppConfigStore
import pl.fenmevan.gateway.config.GatewayConfig
import pl.fenmevan.gateway.model.HistoryMessageRequest
import pl.fenmevan.gateway.model.HistorySyncRequest
import pl.fenmevan.gateway.model.HistorySyncResponse

class GatewayRepository(private val context: Context) {
    private val store = AppConfigStore(context)

    suspend fun readConfig(): GatewayConfig = store.configFlow.first()

    fun observeConfig(): Flow<GatewayConfig> = store.configFlow

    suspend fun saveConfig(baseUrl: String, deviceToken: String, adminPin: String) {
        store.save(baseUrl = baseUrl, deviceToken = deviceToken, adminPin = adminPin)
    }

    suspend fun clearConfig() {
        store.clear()
    }

    // Either stored secret unlocks; a blank entry never matches, even before any config is saved.
    suspend fun verifyUnlockSecret(secret: String): Boolean {
        val config = readConfig()
        return secret.isNotBlank() && (secret == config.adminPin || secret == config.deviceToken)
    }

    /**
     * Runs one backend call with the stored base URL and the device token as a Bearer
     * Authorization header. A missing config or a failed call ends in Result.failure.
     */
    suspend fun <T> callBackend(call: suspend GatewayApi.(authorization: String) -> T): Result<T> =
        runCatching {
            val config = readConfig()
            check(config.isConfigured) { "No configuration stored" }
            ApiFactory.create(config.baseUrl).call("Bearer ${config.deviceToken}")
        }

    suspend fun importHistory(days: Int): Result<HistorySyncResponse> =
        callBackend { importHistory(it, HistorySyncRequest(readInbox(days))) }

    // Without READ_SMS the query throws a SecurityException, which importHistory returns as a
    // failure.
    private fun readInbox(days: Int): List<HistoryMessageRequest> {
        val since = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days.toLong())
        val cursor = context.contentResolver.query(
            Telephony.Sms.Inbox.CONTENT_URI,
            arrayOf(Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE),
            "${Telephony.Sms.DATE} >= ?",
            arrayOf(since.toString()),
            "${Telephony.Sms.DATE} ASC",
        ) ?: error("SMS inbox unavailable")
        return cursor.use {
            generateSequence { if (it.moveToNext()) it else null }.map { row ->
                HistoryMessageRequest(
                    from_number = row.getString(0).orEmpty(),
                    body = row.getString(1).orEmpty(),
                    received_at = Instant.ofEpochMilli(row.getLong(2)).toString(),
                )
            }.toList()
        }
    }
}

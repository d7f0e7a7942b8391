package pl.fenmevan.gateway.config

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "gateway_config")

class AppConfigStore(private val context: Context) {
    private val baseUrlKey = stringPreferencesKey("base_url")
    private val deviceTokenKey = stringPreferencesKey("device_token")
    private val adminPinKey = stringPreferencesKey("admin_pin")
    private val lastSyncAtKey = stringPreferencesKey("last_sync_at")
    private val lastSyncStatusKey = stringPreferencesKey("last_sync_status")
    private val lastSyncMessageKey = stringPreferencesKey("last_sync_message")

    val configFlow: Flow<GatewayConfig> =
        context.dataStore.data.map { prefs ->
            GatewayConfig(
                baseUrl = prefs[baseUrlKey] ?: "",
                deviceToken = prefs[deviceTokenKey] ?: "",
                adminPin = prefs[adminPinKey] ?: "",
                isConfigured = !prefs[deviceTokenKey].isNullOrBlank(),
                lastSyncAt = prefs[lastSyncAtKey] ?: "",
                lastSyncStatus = prefs[lastSyncStatusKey] ?: "unknown",
                lastSyncMessage = prefs[lastSyncMessageKey] ?: "",
            )
        }

    suspend fun save(baseUrl: String, deviceToken: String, adminPin: String) {
        // Sync status keys are left untouched, so saving new credentials keeps the last sync
        // result.
        context.dataStore.edit {
            it[baseUrlKey] = normalizeBaseUrl(baseUrl)
            it[deviceTokenKey] = deviceToken.trim()
            it[adminPinKey] = adminPin.trim()
        }
    }

    suspend fun clear() {
        // All six keys are removed, so configFlow then emits a config equal to GatewayConfig().
        context.dataStore.edit {
            it.remove(baseUrlKey)
            it.remove(deviceTokenKey)
            it.remove(adminPinKey)
            it.remove(lastSyncAtKey)
            it.remove(lastSyncStatusKey)
            it.remove(lastSyncMessageKey)
        }
    }

    suspend fun updateSyncStatus(status: String, at: String, message: String = "") {
        // One edit writes all three keys together, so readers never see a status paired with an
        // older time or message.
        context.dataStore.edit {
            it[lastSyncStatusKey] = status
            it[lastSyncAtKey] = at
            it[lastSyncMessageKey] = message
        }
    }

    private fun normalizeBaseUrl(value: String): String {
        val trimmed = value.trim()
        // Blank input stays "" instead of becoming "/".
        if (trimmed.isEmpty()) return ""
        return if (trimmed.endsWith("/")) trimmed else "$trimmed/"
    }
}

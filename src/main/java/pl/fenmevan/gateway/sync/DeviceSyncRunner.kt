package pl.fenmevan.gateway.sync

import android.content.Context
import android.os.Build
import android.telephony.SmsManager
import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pl.fenmevan.gateway.config.AppConfigStore
import pl.fenmevan.gateway.model.CommandAckRequest
import pl.fenmevan.gateway.model.DeviceCommand
import pl.fenmevan.gateway.model.HeartbeatRequest
import pl.fenmevan.gateway.model.SendStatusReport
import pl.fenmevan.gateway.repository.GatewayRepository

data class SyncResult(val commandsProcessed: Int)

object DeviceSyncRunner {
    // The button, the worker and the service may all run a sync at once; one at a time keeps a
    // command from being fetched and sent twice.
    private val mutex = Mutex()

    suspend fun run(context: Context): Result<SyncResult> = mutex.withLock {
        val repository = GatewayRepository(context)
        val result = runCatching {
            val appVersion = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
            repository.callBackend { heartbeat(it, HeartbeatRequest(appVersion, Build.VERSION.RELEASE)) }.getOrThrow()
            val commands = repository.callBackend { getCommands(it) }.getOrThrow()
            commands.forEach { execute(repository, it) }
            SyncResult(commandsProcessed = commands.size)
        }
        val now = Instant.now().toString()
        result.fold(
            onSuccess = { AppConfigStore(context).updateSyncStatus("connected", now) },
            onFailure = { AppConfigStore(context).updateSyncStatus("error", now, it.message ?: it.toString()) },
        )
        result
    }

    private suspend fun execute(repository: GatewayRepository, command: DeviceCommand) {
        val outcome = runCatching {
            when (command.command_type) {
                "send_sms" -> sendSms(repository, command)
                "sync_history" -> repository.importHistory(command.history_days ?: 3).getOrThrow()
                else -> error("Unknown command type: ${command.command_type}")
            }
        }
        val ack = outcome.fold(
            onSuccess = { CommandAckRequest(command.command_id, "done") },
            onFailure = { CommandAckRequest(command.command_id, "failed", it.message ?: it.toString()) },
        )
        repository.callBackend { acknowledgeCommand(command.command_id, it, ack) }.getOrThrow()
    }

    private suspend fun sendSms(repository: GatewayRepository, command: DeviceCommand) {
        val sent = runCatching {
            val to = command.to_number?.takeIf { it.isNotBlank() } ?: error("send_sms without to_number")
            val body = command.body?.takeIf { it.isNotEmpty() } ?: error("send_sms without body")
            // getSystemService(SmsManager::class.java) needs API 31; minSdk is 26.
            @Suppress("DEPRECATION")
            val smsManager = SmsManager.getDefault()
            val parts = smsManager.divideMessage(body)
            if (parts.size > 1) {
                smsManager.sendMultipartTextMessage(to, null, parts, null, null)
            } else {
                smsManager.sendTextMessage(to, null, body, null, null)
            }
        }
        if (command.message_id != null) {
            val report = SendStatusReport(
                command_id = command.command_id,
                message_id = command.message_id,
                status = if (sent.isSuccess) "sent" else "failed",
                error_message = sent.exceptionOrNull()?.message,
            )
            repository.callBackend { reportStatus(it, report) }.getOrThrow()
        }
        sent.getOrThrow()
    }
}

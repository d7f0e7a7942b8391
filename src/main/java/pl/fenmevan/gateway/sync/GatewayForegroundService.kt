package pl.fenmevan.gateway.sync

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pl.fenmevan.gateway.R
import pl.fenmevan.gateway.repository.GatewayRepository

class GatewayForegroundService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loop: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Gateway sync", NotificationManager.IMPORTANCE_LOW),
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Syncing with the backend")
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        // A second start while the loop runs only refreshes the notification.
        if (loop?.isActive != true) {
            loop = scope.launch {
                while (GatewayRepository(this@GatewayForegroundService).readConfig().isConfigured) {
                    DeviceSyncRunner.run(this@GatewayForegroundService)
                    delay(SYNC_INTERVAL_MS)
                }
                stopSelf()
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "gateway_sync"
        private const val NOTIFICATION_ID = 1
        private const val SYNC_INTERVAL_MS = 60_000L

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, GatewayForegroundService::class.java))
        }
    }
}

package pl.fenmevan.gateway.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import pl.fenmevan.gateway.repository.GatewayRepository

object WorkScheduler {
    private const val WORK_NAME = "gateway_sync"

    // KEEP leaves an already scheduled job alone, so calling this at every launch adds none.
    fun schedule(context: Context) {
        val request = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }
}

class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = when {
        // After a reset there is nothing to sync until a config is saved again.
        !GatewayRepository(applicationContext).readConfig().isConfigured -> Result.success()
        DeviceSyncRunner.run(applicationContext).isSuccess -> Result.success()
        else -> Result.retry()
    }
}

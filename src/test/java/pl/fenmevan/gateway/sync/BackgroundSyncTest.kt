package pl.fenmevan.gateway.sync

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo.DetailedState
import android.net.NetworkInfo.State
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import pl.fenmevan.gateway.GatewayTest
import pl.fenmevan.gateway.repository.GatewayRepository
import pl.fenmevan.gateway.waitUntil

class BackgroundSyncTest : GatewayTest() {
    private fun synced() = runBlocking { GatewayRepository(app).readConfig() }.lastSyncStatus == "connected"

    @Test
    fun scheduledWorkSyncsOnceThePhoneIsOnline() {
        storeConfig()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, 1, 0, true, State.CONNECTED))
        val validated = ShadowNetworkCapabilities.newInstance()
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, validated)
        WorkScheduler.schedule(app)
        waitUntil { synced() }
    }

    @Test
    fun foregroundServiceShowsItsNotificationAndSyncsInOneLoop() {
        storeConfig()
        val service = Robolectric.buildService(GatewayForegroundService::class.java).create().startCommand(0, 1)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        waitUntil { synced() }
        service.startCommand(0, 2)
        Thread.sleep(500)
        assertEquals(2, server.requestCount)
        service.destroy()
    }
}

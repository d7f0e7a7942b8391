package pl.fenmevan.gateway.ui

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import android.widget.TextView
import androidx.work.WorkManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pl.fenmevan.gateway.GatewayTest
import pl.fenmevan.gateway.PIN
import pl.fenmevan.gateway.R
import pl.fenmevan.gateway.TOKEN
import pl.fenmevan.gateway.config.AppConfigStore
import pl.fenmevan.gateway.config.GatewayConfig
import pl.fenmevan.gateway.repository.GatewayRepository
import pl.fenmevan.gateway.sync.GatewayForegroundService
import pl.fenmevan.gateway.waitUntil

class MainActivityTest : GatewayTest() {
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    private fun view(id: Int) = activity.findViewById<TextView>(id)
    private fun text(id: Int) = view(id).text.toString()
    private fun tap(id: Int, toast: String) {
        view(id).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == toast }
    }
    private fun config() = runBlocking { GatewayRepository(app).readConfig() }

    private fun assertLockedAndSyncing() {
        assertFalse(view(R.id.baseUrlInput).isEnabled)
        assertEquals(listOf("toke********3456", ""), listOf(text(R.id.deviceTokenInput), text(R.id.adminPinInput)))
        assertEquals(GatewayForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("gateway_sync").get().size)
    }

    @Test
    fun firstSetupNeedsUrlTokenAndFourDigitPinThenLocks() {
        view(R.id.deviceTokenInput).text = TOKEN
        view(R.id.adminPinInput).text = PIN
        tap(R.id.saveButton, "Backend URL and device token are required")
        view(R.id.baseUrlInput).text = " https://sms.example.com/api "
        view(R.id.adminPinInput).text = "123"
        tap(R.id.saveButton, "Admin PIN must have at least 4 digits")
        assertFalse(config().isConfigured)
        view(R.id.adminPinInput).text = PIN
        tap(R.id.saveButton, "Configuration saved")
        assertEquals(GatewayConfig("https://sms.example.com/api/", TOKEN, PIN, isConfigured = true), config())
        assertLockedAndSyncing()
    }

    @Test
    fun launchWithStoredConfigOpensLocked() {
        storeConfig()
        waitUntil { text(R.id.statusText) == activity.getString(R.string.status_config_locked) && text(R.id.adminPinInput).isEmpty() }
        assertLockedAndSyncing()
    }

    @Test
    fun unlockTakesTheAdminPinAndNothingElse() {
        storeConfig()
        waitUntil { !view(R.id.deviceTokenInput).isEnabled }
        tap(R.id.unlockButton, "Invalid PIN or device token")
        ShadowToast.reset()
        view(R.id.unlockPinInput).text = "1357"
        tap(R.id.unlockButton, "Invalid PIN or device token")
        view(R.id.unlockPinInput).text = PIN
        tap(R.id.unlockButton, "Configuration unlocked")
        assertTrue(view(R.id.deviceTokenInput).isEnabled)
        assertEquals(listOf(TOKEN, PIN), listOf(text(R.id.deviceTokenInput), text(R.id.adminPinInput)))
    }

    @Test
    fun resetAfterUnlockWithTheTokenClearsEverything() {
        storeConfig()
        runBlocking { AppConfigStore(app).updateSyncStatus("error", "08:00", "timeout") }
        waitUntil { !view(R.id.deviceTokenInput).isEnabled }
        view(R.id.unlockPinInput).text = TOKEN
        tap(R.id.unlockButton, "Configuration unlocked")
        tap(R.id.resetButton, "Local configuration cleared")
        assertEquals(GatewayConfig(), config())
        assertEquals(listOf("", "", ""), listOf(R.id.baseUrlInput, R.id.deviceTokenInput, R.id.adminPinInput).map(::text))
        assertEquals(activity.getString(R.string.connection_status_unknown), text(R.id.connectionStatusText))
    }

    @Test
    fun permissionButtonAsksForTheMissingOnesAndAppSettingsOpensDetails() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        view(R.id.permissionButton).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        val missing = arrayOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
        assertEquals(missing.toList(), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*missing)
        activity.onRequestPermissionsResult(request.requestCode, missing, IntArray(2) { PackageManager.PERMISSION_GRANTED })
        assertEquals("SMS permissions granted", ShadowToast.getTextOfLatestToast())
        assertEquals(activity.getString(R.string.status_permissions_granted), text(R.id.statusText))

        view(R.id.appSettingsButton).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:pl.fenmevan.gateway", intent.action to intent.dataString)
    }

    @Test
    fun historySyncPostsThreeDaysOfInboxWhenDaysIsNotANumber() {
        storeConfig()
        InboxProvider.register()
        view(R.id.historyDaysInput).text = "abc"
        tap(R.id.syncHistoryButton, "History synced: 2")
        val body = requests().single()
        assertTrue(body, body.startsWith("""POST /api/device/messages/history {"messages":[{"from_number":"+48500100200","body":"now","received_at":"20"""))
        assertTrue(body, body.contains(""""body":"two days ago"""") && !body.contains("four"))
    }

    @Test
    fun connectionStatusShowsTheStoredSyncStatusLive() {
        waitUntil { text(R.id.connectionStatusText) == activity.getString(R.string.connection_status_unknown) }
        runBlocking { AppConfigStore(app).updateSyncStatus("connected", "08:00") }
        waitUntil { text(R.id.connectionStatusText) == "Connection: OK, last sync 08:00" }
        runBlocking { AppConfigStore(app).updateSyncStatus("error", "08:01", "timeout") }
        waitUntil { text(R.id.connectionStatusText) == "Connection: error at 08:01: timeout" }
    }
}

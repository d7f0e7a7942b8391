package pl.fenmevan.gateway.ui

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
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

    private fun input(id: Int) = activity.findViewById<EditText>(id)
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = activity.findViewById<Button>(id).performClick()
    private fun clickUntilToast(id: Int, toast: String) {
        click(id)
        waitUntil { ShadowToast.getTextOfLatestToast() == toast }
    }

    private fun assertSyncStarted() {
        assertEquals(GatewayForegroundService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("gateway_sync").get().size)
    }

    @Test
    fun firstSetupRejectsMissingFieldsThenSavesAndLocks() {
        waitUntil { input(R.id.baseUrlInput).isEnabled }
        input(R.id.deviceTokenInput).setText(TOKEN)
        input(R.id.adminPinInput).setText(PIN)
        clickUntilToast(R.id.saveButton, "Backend URL and device token are required")
        input(R.id.baseUrlInput).setText(" https://sms.example.com/api ")
        input(R.id.adminPinInput).setText("123")
        clickUntilToast(R.id.saveButton, "Admin PIN must have at least 4 digits")
        assertFalse(runBlocking { GatewayRepository(app).readConfig() }.isConfigured)

        input(R.id.adminPinInput).setText(PIN)
        clickUntilToast(R.id.saveButton, "Configuration saved")

        val config = runBlocking { GatewayRepository(app).readConfig() }
        assertEquals(listOf("https://sms.example.com/api/", TOKEN, PIN), listOf(config.baseUrl, config.deviceToken, config.adminPin))
        assertSyncStarted()
        assertFalse(input(R.id.baseUrlInput).isEnabled)
        assertEquals("toke********3456", text(R.id.deviceTokenInput))
        assertEquals("", text(R.id.adminPinInput))
    }

    @Test
    fun launchWithStoredConfigOpensLockedAndStartsSync() {
        storeConfig()
        waitUntil { text(R.id.deviceTokenInput) == "toke********3456" }
        assertFalse(input(R.id.deviceTokenInput).isEnabled)
        assertEquals("", text(R.id.adminPinInput))
        assertEquals(activity.getString(R.string.status_config_locked), text(R.id.statusText))
        assertSyncStarted()
    }

    @Test
    fun unlockTakesOnlyTheAdminPin() {
        storeConfig()
        waitUntil { !input(R.id.deviceTokenInput).isEnabled }
        clickUntilToast(R.id.unlockButton, "Invalid PIN or device token")
        ShadowToast.reset()
        input(R.id.unlockPinInput).setText("1357")
        clickUntilToast(R.id.unlockButton, "Invalid PIN or device token")
        input(R.id.unlockPinInput).setText(PIN)
        clickUntilToast(R.id.unlockButton, "Configuration unlocked")
        assertTrue(input(R.id.deviceTokenInput).isEnabled)
        assertEquals(TOKEN, text(R.id.deviceTokenInput))
        assertEquals(PIN, text(R.id.adminPinInput))
    }

    @Test
    fun resetAfterUnlockWithTokenClearsEverything() {
        storeConfig()
        runBlocking { AppConfigStore(app).updateSyncStatus("error", "2026-12-16T08:00:00Z", "timeout") }
        waitUntil { !input(R.id.deviceTokenInput).isEnabled }
        input(R.id.unlockPinInput).setText(TOKEN)
        clickUntilToast(R.id.unlockButton, "Configuration unlocked")
        clickUntilToast(R.id.resetButton, "Local configuration cleared")
        assertEquals(GatewayConfig(), runBlocking { GatewayRepository(app).readConfig() })
        assertEquals(listOf("", "", ""), listOf(R.id.baseUrlInput, R.id.deviceTokenInput, R.id.adminPinInput).map(::text))
        assertEquals(activity.getString(R.string.connection_status_unknown), text(R.id.connectionStatusText))
    }

    @Test
    fun permissionsRequestOnlyTheMissingOnesAndAppSettingsOpensDetails() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        click(R.id.permissionButton)
        val request = shadowOf(activity).lastRequestedPermission
        val missing = arrayOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)
        assertEquals(missing.toList(), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*missing)
        activity.onRequestPermissionsResult(request.requestCode, missing, IntArray(2) { PackageManager.PERMISSION_GRANTED })
        assertEquals("SMS permissions granted", ShadowToast.getTextOfLatestToast())
        assertEquals(activity.getString(R.string.status_permissions_granted), text(R.id.statusText))

        click(R.id.appSettingsButton)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:pl.fenmevan.gateway", intent.dataString)
    }

    @Test
    fun historySyncPostsTheInboxOfThreeDaysWhenDaysIsNotANumber() {
        storeConfig()
        InboxProvider.register()
        input(R.id.historyDaysInput).setText("abc")
        clickUntilToast(R.id.syncHistoryButton, "History synced: 2")
        val request = server.takeRequest()
        assertEquals("/api/device/messages/history", request.path)
        assertEquals("Bearer $TOKEN", request.getHeader("Authorization"))
        val body = request.body.readUtf8()
        assertTrue(body, body.contains("""{"from_number":"+48500100200","body":"two days ago","received_at":"""))
        assertTrue(body, body.contains(""""body":"now""""))
        assertFalse(body, body.contains("four days ago"))
    }

    @Test
    fun connectionStatusFollowsTheStoredSyncStatus() {
        waitUntil { text(R.id.connectionStatusText) == activity.getString(R.string.connection_status_unknown) }
        runBlocking { AppConfigStore(app).updateSyncStatus("connected", "2026-12-16T08:00:00Z") }
        waitUntil { text(R.id.connectionStatusText) == "Connection: OK, last sync 2026-12-16T08:00:00Z" }
        runBlocking { AppConfigStore(app).updateSyncStatus("error", "2026-12-16T08:01:00Z", "timeout") }
        waitUntil { text(R.id.connectionStatusText) == "Connection: error at 2026-12-16T08:01:00Z: timeout" }
    }
}

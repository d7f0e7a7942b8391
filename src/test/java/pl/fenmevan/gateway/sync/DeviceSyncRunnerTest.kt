package pl.fenmevan.gateway.sync

import android.telephony.SmsManager
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pl.fenmevan.gateway.GatewayTest
import pl.fenmevan.gateway.R
import pl.fenmevan.gateway.repository.GatewayRepository
import pl.fenmevan.gateway.ui.InboxProvider
import pl.fenmevan.gateway.ui.MainActivity
import pl.fenmevan.gateway.waitUntil

class DeviceSyncRunnerTest : GatewayTest() {
    /** Taps "sync now" and returns the connection status text once the toast shows. */
    private fun syncNow(): TextView {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.sendHeartbeatButton).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        return activity.findViewById(R.id.connectionStatusText)
    }

    private fun stored() = runBlocking { GatewayRepository(app).readConfig() }.run { "$lastSyncStatus $lastSyncMessage" }

    @Test
    fun syncNowCarriesOutReportsAndAcknowledgesEachCommand() {
        storeConfig()
        InboxProvider.register()
        val long = "x".repeat(200)
        commands = """[{"command_id":1,"message_id":11,"to_number":"+48600100200","body":"Hi","created_at":"t"},
            {"command_id":2,"message_id":12,"to_number":"+48600300400","body":"$long","created_at":"t"},
            {"command_id":3,"command_type":"sync_history","history_days":1,"created_at":"t"},
            {"command_id":4,"command_type":"reboot","created_at":"t"}]"""

        val status = syncNow()

        assertEquals("Sync OK, commands: 4", ShadowToast.getTextOfLatestToast())
        val sms = shadowOf(SmsManager.getDefault())
        assertEquals("+48600100200 Hi", sms.lastSentTextMessageParams.run { "$destinationAddress $text" })
        assertEquals("+48600300400 $long", sms.lastSentMultipartTextMessageParams.run { "$destinationAddress ${parts.joinToString("")}" })
        val requests = requests()
        assertEquals(
            listOf(
                """POST /api/device/heartbeat {"app_version":"1.0","android_version":"15"}""",
                "GET /api/device/commands ",
                """POST /api/device/messages/status {"command_id":1,"message_id":11,"status":"sent"}""",
                """POST /api/device/commands/1/ack {"command_id":1,"status":"done"}""",
                """POST /api/device/messages/status {"command_id":2,"message_id":12,"status":"sent"}""",
                """POST /api/device/commands/2/ack {"command_id":2,"status":"done"}""",
                """POST /api/device/commands/3/ack {"command_id":3,"status":"done"}""",
                """POST /api/device/commands/4/ack {"command_id":4,"status":"failed","error_message":"Unknown command type: reboot"}""",
            ),
            requests.filter { !it.contains("history") },
        )
        assertTrue(requests[6], requests[6].startsWith("""POST /api/device/messages/history {"messages":[{"from_number":"+48500100200","body":"now""""))
        assertEquals("connected ", stored())
        assertTrue(status.text.startsWith("Connection: OK"))
    }

    @Test
    fun syncNowWithARefusedTokenShowsAndStoresTheError() {
        storeConfig(token = "revoked")
        val status = syncNow()
        assertEquals("Heartbeat failed", ShadowToast.getTextOfLatestToast())
        assertEquals("error HTTP 401 Client Error", stored())
        waitUntil { status.text.contains("HTTP 401") }
    }
}

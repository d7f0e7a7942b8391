package pl.fenmevan.gateway.sms

import android.content.Intent
import android.provider.Telephony
import org.junit.Assert.assertEquals
import org.junit.Test
import pl.fenmevan.gateway.GatewayTest
import pl.fenmevan.gateway.waitUntil

class SmsReceiverTest : GatewayTest() {
    @Test
    fun receivedSmsIsPostedWithItsSenderAndText() {
        storeConfig()
        // SMS-DELIVER from +48600700800, GSM 7-bit text "Hello gateway".
        val pdu = "00040B918406700008F00000162161410300000DC8329BFD069DC3F4F23D9C07"
            .chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        app.sendBroadcast(
            Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp"),
        )
        waitUntil { server.requestCount == 1 }
        assertEquals(
            "POST /api/device/messages/inbound {\"from_number\":\"+48600700800\",\"body\":\"Hello gateway\"}",
            requests().single(),
        )
    }
}

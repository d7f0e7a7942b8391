package pl.fenmevan.gateway.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import pl.fenmevan.gateway.model.InboundMessageRequest
import pl.fenmevan.gateway.repository.GatewayRepository

/**
 * Posts each received SMS to the backend. A long SMS arrives in parts, joined here per sender.
 * Without a stored config the post fails and the SMS is not forwarded.
 */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        val repository = GatewayRepository(context)
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                messages.groupBy { it.originatingAddress.orEmpty() }.forEach { (from, parts) ->
                    val request = InboundMessageRequest(from, parts.joinToString("") { it.messageBody.orEmpty() })
                    repository.callBackend { reportInbound(it, request) }
                }
            } finally {
                pending.finish()
            }
        }
    }
}

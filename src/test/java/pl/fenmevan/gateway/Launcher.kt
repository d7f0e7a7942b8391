package pl.fenmevan.gateway

import android.os.Looper
import android.widget.TextView
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pl.fenmevan.gateway.sync.GatewayForegroundService
import pl.fenmevan.gateway.ui.MainActivity

/**
 * The start (not a test: `mvn test` leaves it out). Opens MainActivity in Robolectric, types the
 * system properties gateway.url, gateway.token and gateway.pin into the first setup and taps Save,
 * then for gateway.seconds does Android's part: starts the service the app asks for and runs the
 * main looper. Prints the toasts as they show and the two status texts at the end.
 */
class Launcher : GatewayTest() {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun view(id: Int) = activity.findViewById<TextView>(id)
        view(R.id.baseUrlInput).text = System.getProperty("gateway.url")
        view(R.id.deviceTokenInput).text = System.getProperty("gateway.token")
        view(R.id.adminPinInput).text = System.getProperty("gateway.pin")
        view(R.id.saveButton).performClick()

        var toasts = 0
        val end = System.currentTimeMillis() + System.getProperty("gateway.seconds", "20").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(app).nextStartedService?.let {
                Robolectric.buildService(GatewayForegroundService::class.java, it).create().startCommand(0, 1)
            }
            shadowOf(Looper.getMainLooper()).idle()
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount()
                println("toast: ${ShadowToast.getTextOfLatestToast()}")
            }
            Thread.sleep(50)
        }
        println("status: ${view(R.id.statusText).text}")
        println("connection: ${view(R.id.connectionStatusText).text}")
    }
}

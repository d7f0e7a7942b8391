package pl.fenmevan.gateway

import android.app.Application
import android.telephony.SmsManager
import android.os.Looper
import java.util.concurrent.TimeUnit
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSmsManager
import pl.fenmevan.gateway.config.AppConfigStore
import pl.fenmevan.gateway.repository.GatewayRepository

const val TOKEN = "token-abcdef123456"
const val PIN = "2468"

@RunWith(RobolectricTestRunner::class)
abstract class GatewayTest {
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected val server = MockWebServer()
    protected var commands = "[]"

    @Before
    fun startApp() {
        // Each test has a new Application: androidx.startup and WorkManager forget the last one's.
        for ((type, field) in listOf(
            AppInitializer::class.java to "sInstance",
            WorkManagerImpl::class.java to "sDefaultInstance",
            WorkManagerImpl::class.java to "sDelegatedInstance",
        )) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        // Robolectric starts no manifest <provider>: this is WorkManager's start-up.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "pl.fenmevan.gateway.androidx-startup")
        // The DataStore singleton outlives each test's Application.
        runBlocking { AppConfigStore(app).clear() }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.getHeader("Authorization") != "Bearer $TOKEN" -> MockResponse().setResponseCode(401)
                request.path == "/api/device/heartbeat" -> json("""{"status":"ok","device_id":7}""")
                request.path == "/api/device/commands" -> json(commands)
                request.path == "/api/device/messages/history" -> json("""{"status":"ok","imported_count":2}""")
                else -> MockResponse()
            }
        }
    }

    @After
    fun stopServer() = server.shutdown()

    protected fun storeConfig(token: String = TOKEN) = runBlocking {
        GatewayRepository(app).saveConfig(server.url("/api").toString(), token, PIN)
    }

    protected fun requests(): List<String> = generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }
        .map { "${it.method} ${it.path} ${it.body.readUtf8()}" }.toList()

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)
}

/** Runs the main looper until [condition] holds, as Android would while the app waits on I/O. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in time" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** A phone's SMS service, which Robolectric lacks: SmsManager.divideMessage asks it for the SIM. */
@Implements(SmsManager::class)
class PhoneSmsManager : ShadowSmsManager() {
    @Implementation
    protected fun getSubscriptionId() = 1
}

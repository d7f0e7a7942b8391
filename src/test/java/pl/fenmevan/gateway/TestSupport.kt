package pl.fenmevan.gateway

import android.app.Application
import android.os.Looper
import android.telephony.SmsManager
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import java.util.concurrent.TimeUnit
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

/** A fresh app each test, and a backend on MockWebServer that hands out [commands]. */
@RunWith(RobolectricTestRunner::class)
abstract class GatewayTest {
    protected val app: Application = RuntimeEnvironment.getApplication()
    protected val server = MockWebServer()
    protected var commands = "[]"

    @Before
    fun startApp() {
        // androidx.startup and WorkManager would keep the last test's Application.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        for (field in listOf("sDefaultInstance", "sDelegatedInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        // Robolectric starts no manifest <provider>: this is WorkManager's start-up.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "pl.fenmevan.gateway.androidx-startup")
        runBlocking { AppConfigStore(app).clear() }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when {
                request.getHeader("Authorization") != "Bearer $TOKEN" -> MockResponse().setResponseCode(401)
                request.path!!.endsWith("heartbeat") -> MockResponse().setBody("""{"status":"ok","device_id":7}""")
                request.path!!.endsWith("commands") -> MockResponse().setBody(commands)
                request.path!!.endsWith("history") -> MockResponse().setBody("""{"status":"ok","imported_count":2}""")
                else -> MockResponse()
            }
        }
    }

    @After
    fun stopServer() = server.shutdown()

    protected fun storeConfig(token: String = TOKEN) = runBlocking {
        GatewayRepository(app).saveConfig(server.url("/api").toString(), token, PIN)
    }

    /** The requests that the backend took, as "METHOD path body". */
    protected fun requests() = generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }
        .map { "${it.method} ${it.path} ${it.body.readUtf8()}" }.toList()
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

/*
 * A MockWebServer with a custom dispatcher stands in for the IP lookup, app and auth endpoints,
 * which system properties point at before this class's tests run. Every request is recorded. The
 * lookup answers /json, or returns 500 when lookupFails is set. /oauth2/token hands out the token
 * "new", any request carrying that token gets 200, and everything else gets 401. An upload sent
 * with the stored old token is therefore refused. The first test checks that each refusal is
 * matched by one token request, that both telemetry bodies then arrive with the new token and that
 * the stored token is replaced. The second test checks that a failed lookup leads to no telemetry
 * upload.
 */
package it.evviria.adaptica.presentation.views.home

import it.evviria.adaptica.DeviceTest
import it.evviria.adaptica.baseadaptica.AdapticaPreferences
import it.evviria.adaptica.waitFor
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections

/** After a status reply home uploads the device's telemetry, with the IP lookup and the token, to local servers. */
@RunWith(RobolectricTestRunner::class)
class TelemetryTest : DeviceTest() {

    /**
     * Resets the static state shared across tests: the recorded requests, the lookup switch, and
     * the stored token, which is set to a value the dispatcher refuses with 401.
     */
    @Before
    fun oldToken() {
        requests.clear()
        lookupFails = false
        AdapticaPreferences.writeToken("old")
    }

    /**
     * The snapshot is taken while holding the list's monitor, because iterating a synchronizedList
     * needs that lock while the server thread may still append.
     */
    private fun paths() = synchronized(requests) { requests.map { it.path } }

    @Test
    fun statusLeadsToLookupAndBothUploadsRetriedOnceWithANewToken() {
        startConnectedHome()
        // Passes once the requests with the new token include some body with the battery field and
        // some body with the publicIp field.
        waitFor("both uploads with the new token") {
            // body.clone() reads a copy of the buffer, so the recorded request keeps its bytes for
            // the later reads below.
            synchronized(requests) { requests.filter { it.path == TELEMETRY && it.getHeader("Authorization") == "Bearer new" } }
                .map { it.body.clone().readUtf8() }.let { bodies -> bodies.any { "batt_soc" in it } && bodies.any { "\"publicIp\"" in it } }
        }
        val telemetry = synchronized(requests) { requests.filter { it.path == TELEMETRY } }
        val refused = telemetry.count { it.getHeader("Authorization") == "Bearer old" }
        assertTrue(refused >= 1)
        // Each refusal must cost exactly one token call. For example, two telemetry posts refused
        // with "Bearer old" must match two /oauth2/token requests.
        assertEquals(refused, paths().count { it == "/oauth2/token" })
        assertEquals("new", AdapticaPreferences.readToken())
        val device = telemetry.first { "\"publicIp\"" in it.body.clone().readUtf8() }.body.clone().readUtf8()
        // The body is passed as the failure message, so a failed check prints what was uploaded.
        assertTrue(device, "\"publicIp\":\"203.0.113.7\"" in device && "\"lat\":\"45.4\"" in device)
        assertTrue(paths().contains("/json"))
    }

    @Test
    fun aFailedLookupUploadsNothing() {
        lookupFails = true
        startConnectedHome()
        waitFor("the lookup") { paths().contains("/json") }
        // The fixed pause after the lookup gives any late upload time to reach the server before
        // the test asserts that none arrived.
        Thread.sleep(500)
        assertTrue(paths().none { it == TELEMETRY })
    }

    companion object {
        private const val TELEMETRY = "/2windata/telemetry"
        private val server = MockWebServer()
        private val requests: MutableList<RecordedRequest> = Collections.synchronizedList(mutableListOf())
        /**
         * The field is volatile because the test thread writes it and the server's dispatch thread
         * reads it.
         */
        @Volatile private var lookupFails = false

        @BeforeClass
        @JvmStatic
        fun startServers() {
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    requests += request
                    return when {
                        // This case must stay ahead of the plain /json case, or the lookup would
                        // always succeed.
                        request.path == "/json" && lookupFails -> MockResponse().setResponseCode(500)
                        request.path == "/json" -> MockResponse().setBody("""{"ip":"203.0.113.7","ip_decimal":3405803783,"latitude":45.4,"longitude":9.2}""")
                        request.path == "/oauth2/token" -> MockResponse().setBody("""{"access_token":"new"}""")
                        // Any other path, telemetry included, succeeds only with the new token.
                        request.getHeader("Authorization") == "Bearer new" -> MockResponse()
                        else -> MockResponse().setResponseCode(401)
                    }
                }
            }
            server.start()
            // These properties point all three base URLs at the mock server. The auth URL ends in
            // /oauth2/, under which the dispatcher matches /oauth2/token.
            System.setProperty("adaptica.ip.url", server.url("/").toString())
            System.setProperty("adaptica.app.url", server.url("/").toString())
            System.setProperty("adaptica.auth.url", server.url("/oauth2/").toString())
        }

        @AfterClass
        @JvmStatic
        fun stopServers() {
            server.shutdown()
            // Instead of being cleared, the properties are set to localhost port 9, so any later
            // request in the same JVM aims at an address this mock no longer serves.
            listOf("adaptica.ip.url", "adaptica.app.url", "adaptica.auth.url").forEach { System.setProperty(it, "http://localhost:9/") }
        }
    }
}

/*
 * Each call builds a new Retrofit AuthEndpoint on authServer and an OkHttp client carrying
 * AccessTokenInterceptor, then sends one GET to appServer. What each MockWebServer receives
 * therefore shows what the interceptor added or fetched. The token lives in AdapticaPreferences
 * and persists between calls, which is why each scenario writes it first.
 */
package it.evviria.adaptica.baseadaptica.cloud

import it.evviria.adaptica.baseadaptica.AdapticaPreferences
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** The bearer token on each request, and its single refresh on 401/403 (the retry with the new token: TelemetryTest). */
@RunWith(RobolectricTestRunner::class)
class AccessTokenInterceptorTest {

    private val appServer = MockWebServer()
    private val authServer = MockWebServer()

    /**
     * Returns only the status code. Whether authServer is contacted is left to the interceptor.
     */
    private fun call(): Int {
        val authEndpoint = Retrofit.Builder().baseUrl(authServer.url("/oauth2/"))
            .addConverterFactory(GsonConverterFactory.create()).build().create(AuthEndpoint::class.java)
        val client = OkHttpClient.Builder()
            .addInterceptor(AccessTokenInterceptor(authEndpoint, AccessTokenInterceptor.Scope.TELEMETRY)).build()
        return client.newCall(Request.Builder().url(appServer.url("/2windata/telemetry")).build()).execute().use { it.code() }
    }

    @After
    fun stopServers() {
        appServer.shutdown()
        authServer.shutdown()
    }

    @Test
    fun storedTokenIsSentAsBearerAndNoTokenSendsNoHeader() {
        AdapticaPreferences.writeToken("stored")
        appServer.enqueue(MockResponse())
        assertEquals(200, call())
        assertEquals("Bearer stored", appServer.takeRequest().getHeader("Authorization"))

        AdapticaPreferences.writeToken("")
        appServer.enqueue(MockResponse())
        call()
        assertNull(appServer.takeRequest().getHeader("Authorization"))
        // No token request was made for either call, because both were answered with 200.
        assertEquals(0, authServer.requestCount)
    }

    @Test
    fun aForbiddenRetryIsReturnedAsItIsAfterOneTokenRequest() {
        AdapticaPreferences.writeToken("old")
        // One 403 answers the first try with the old token and the other answers the retry. The
        // retry's 403 is returned without a second refresh.
        appServer.enqueue(MockResponse().setResponseCode(403))
        appServer.enqueue(MockResponse().setResponseCode(403))
        authServer.enqueue(MockResponse().setBody("""{"access_token":"new","token_type":"Bearer"}"""))
        assertEquals(403, call())
        assertEquals(1, authServer.requestCount)
        val tokenRequest = authServer.takeRequest()
        assertEquals("/oauth2/token", tokenRequest.path)
        // The body is form-encoded, so the slash in the scope is sent as %2F.
        assertEquals("grant_type=client_credentials&scope=2windata%2Ftelemetry", tokenRequest.body.readUtf8())
        // The token request authenticates with HTTP Basic rather than with a bearer token.
        assertEquals(true, tokenRequest.getHeader("Authorization")?.startsWith("Basic "))
    }
}

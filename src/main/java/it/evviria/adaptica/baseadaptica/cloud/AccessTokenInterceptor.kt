package it.evviria.adaptica.baseadaptica.cloud

import it.evviria.adaptica.baseadaptica.AdapticaPreferences
import kotlinx.coroutines.runBlocking
import okhttp3.Credentials
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/** An OkHttp interceptor that handles adding bearer access token
 * and retrying (once) 401/403 responses by fetching a new token */
class AccessTokenInterceptor(private val authEndpoint: AuthEndpoint, private val scope: Scope):
  Interceptor {

  /** Possible values for the oauth2 scope parameter */
  enum class Scope(val value: String) {
    /**
     * Sent as the oauth2 scope parameter when a new token is requested.
     */
    MACHINE_LEARNING("2windata/ml"),
    TELEMETRY("2windata/telemetry")
  }

  override fun intercept(chain: Interceptor.Chain): Response {
    // Add the access token to as Authorization bearer header
    val token = AdapticaPreferences.readToken()
    var request = newRequestWithAccessToken(chain.request(), token)

    var response = chain.proceed(request)

    // Retries only once: the second response is returned whatever its code.
    if (response.code() == 401 || response.code() == 403) { // Unauthorized or forbidden: fetch a new token
      // intercept is synchronous, so the OkHttp thread blocks until the token arrives; a failure
      // in getToken propagates out of intercept.
      val tokenResponse = runBlocking {
        authEndpoint.getToken(
          "client_credentials",
          scope.value,
          Credentials.basic(
            "YOUR_CLIENT_ID",
            "YOUR_CLIENT_SECRET"
          )
        )
      }
      // Save new access token
      AdapticaPreferences.writeToken(tokenResponse.access_token)
      // Retry request with new token
      request = newRequestWithAccessToken(request, AdapticaPreferences.readToken())
      response.close()
      response = chain.proceed(request)
    }
    return response
  }

  private fun newRequestWithAccessToken(request: Request, accessToken: String?) = request.run {
    // A null or empty token leaves the request unchanged, with no Authorization header.
    if ((accessToken?.length ?: 0) > 0) {
      newBuilder().header("Authorization", "Bearer $accessToken").build()
    } else {
      request
    }
  }
}

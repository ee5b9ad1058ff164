/*
 * Checks NetworkManager against a local MockWebServer. Services built after init hit the given
 * base URL and always carry the default user agent, and they add a Bearer authorization header
 * only once UserPrefs holds a token. createService before init throws IllegalStateException.
 */
package com.solnotro.carerecord.net

import org.robolectric.RuntimeEnvironment
import com.solnotro.carerecord.net.api.ApiConfig
import com.solnotro.carerecord.net.http.NetworkManager
import com.solnotro.carerecord.util.UserPrefs
import okhttp3.ResponseBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Call
import retrofit2.http.GET

@RunWith(RobolectricTestRunner::class)
class NetworkManagerTest {

    interface PingService {
        @GET("ping")
        fun ping(): Call<ResponseBody>
    }

    @Test
    fun serviceSendsCommonHeadersAndTokenOnlyWhenSignedIn() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("{}"))
        server.enqueue(MockResponse().setBody("{}"))
        server.start()
        try {
            // Clears state left by other tests so init runs on a fresh manager; the finally block
            // clears it again.
            NetworkManager.resetForTest()
            NetworkManager.init(RuntimeEnvironment.getApplication(), server.url("/api/").toString())
            val service = NetworkManager.createService<PingService>()

            assertEquals(200, service.ping().execute().code())
            val anonymous = server.takeRequest()
            // The relative path ping resolves under /api/ because the base URL ends with a slash.
            assertEquals("/api/ping", anonymous.path)
            assertEquals(ApiConfig.USER_AGENT_DEFAULT, anonymous.getHeader(ApiConfig.HEADER_USER_AGENT))
            assertNull(anonymous.getHeader(ApiConfig.HEADER_AUTHORIZATION))

            // The login is saved after the service was built, yet the next request carries it, so
            // the token is read per request and not at build time.
            UserPrefs.saveLogin("13812345678", "abc")
            service.ping().execute()
            assertEquals("Bearer abc", server.takeRequest().getHeader(ApiConfig.HEADER_AUTHORIZATION))
        } finally {
            server.shutdown()
            NetworkManager.resetForTest()
        }
    }

    @Test(expected = IllegalStateException::class)
    fun createServiceBeforeInitThrows() {
        NetworkManager.resetForTest()
        NetworkManager.createService<PingService>()
    }
}

package com.npaw.core

import com.npaw.balancer.models.api.LatencyProbe
import com.npaw.balancer.utils.extensions.MOSHI
import com.npaw.core.consumers.nqs.OkHttpWrapper
import com.npaw.core.consumers.nqs.fastdata.FastDataConfig
import com.npaw.core.consumers.nqs.fastdata.FastDataService
import com.squareup.moshi.JsonDataException
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FastDataAndLatencyProbeTest {

    @Test
    fun fastDataAsksTheHostOverHttpsAndFallsBackToTheDefault() {
        // The IP address as a subject alternative name lets hostname checks pass for 127.0.0.1.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
        val server = MockWebServer()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        // Replies are served in order: a valid config with an extra key, then a 500, then a null
        // "q".
        server.enqueue(MockResponse().setBody("""{"q":{"h":"collector.local","c":"X1","pt":7,"b":20},"other":1}"""))
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setBody("""{"q":null}"""))
        // Port 443 is the HTTPS default, so a URL naming no port reaches this server.
        server.start(InetAddress.getByName("127.0.0.1"), 443)
        try {
            val trust = HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build()
            // This client trusts only the test certificate.
            val client = OkHttpClient.Builder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager).build()
            val default = FastDataConfig()
            val service = FastDataService("acme", default, OkHttpWrapper(client), "agent/1", CoreAnalytics("127.0.0.1"))

            val config = runBlocking { service.requestConfig() }
            assertEquals("collector.local", config.host)
            // "h" and "pt" in the reply fill host and pingTime, and the unknown key is ignored.
            assertEquals(7, config.pingTime)
            val request = server.takeRequest()
            assertEquals("/data", request.requestUrl!!.encodedPath)
            assertEquals("acme", request.requestUrl!!.queryParameter("accountCode"))
            assertEquals("agent/1", request.getHeader("User-Agent"))

            // assertSame shows the fallback is the very default instance passed in, not an equal
            // copy.
            assertSame(default, runBlocking { service.requestConfig() })
            assertSame(default, runBlocking { service.requestConfig() })
        } finally {
            server.shutdown()
        }
        val unreachable = FastDataService("acme", FastDataConfig(), OkHttpWrapper(OkHttpClient()), "agent/1", CoreAnalytics("127.0.0.1"))
        // With the server shut down the call still returns, falling back to the default host.
        assertEquals("", runBlocking { unreachable.requestConfig() }.host)
    }

    @Test
    fun latencyProbeSettingsRefuseNulls() {
        val adapter = MOSHI.adapter(LatencyProbe::class.java)
        try {
            adapter.fromJson("""{"timeBetweenCallsMilliseconds":null}""")
            throw AssertionError("an explicit null must be refused")
        } catch (e: JsonDataException) {
            assertTrue(e.message!!.contains("timeBetweenCallsMilliseconds"))
        }
    }
}

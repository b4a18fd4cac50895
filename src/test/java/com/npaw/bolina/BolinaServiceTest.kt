/*
 * Exercises BolinaService.Proxy and its service, with native calls recorded by shadows. The first
 * test creates a proxy, runs the service the proxy started and relays a request to a local
 * MockWebServer through it. It then updates the native config, stops the service and waits for the
 * native proxy to stop. The other tests check that an existing certificate and a given config are
 * kept, and how the NativeConfig JSON models fill defaults and refuse nulls.
 */
package com.npaw.bolina

import android.app.Application
import android.content.Intent
import com.npaw.bolina.models.api.NativeConfig
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import java.io.IOException
import nativehost.NativeLayer
import nativehost.ShadowBolinaNative
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class BolinaServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Started before each test and shut down after it.
     */
    private val page = MockWebServer()
    private val http = OkHttpClient()

    @Before
    fun setUp() = page.start()

    @After
    fun tearDown() = page.shutdown()

    /**
     * The proxy's native handle, used as the key under which the shadow keeps its config.
     */
    private fun pointer(proxy: BolinaService.Proxy): Long = ReflectionHelpers.getField(proxy, "pointer")

    /** Runs the service the proxy started, as the system would, until its proxy serves. */
    private fun runService(proxy: BolinaService.Proxy, port: Int) =
        Robolectric.buildService(BolinaService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).also {
            repeat(100) {
                try {
                    java.net.Socket("127.0.0.1", port).close()
                    return@also
                } catch (e: IOException) {
                    Thread.sleep(20)
                }
            }
        }

    @Test
    fun aProxyRelaysRequestsWithItsTokenUntilTheServiceStops() {
        val certificate = app.cacheDir.resolve("certs/root.pem")
        val proxy = BolinaService.Proxy.createOrNull(app, "acme")!!
        // With no file present, creating the proxy writes a PEM certificate to the cache.
        assertTrue(certificate.readText().startsWith("-----BEGIN CERTIFICATE-----"))
        assertTrue(ShadowBolinaNative.config(pointer(proxy))!!.contains("\"domain\":\"acme.cloud.codavel.com\""))
        val port: Int = ReflectionHelpers.getField(proxy, "port")
        val service = runService(proxy, port)
        // A second start with id 2 must not start another native proxy, as the runProxy count
        // below shows.
        service.startCommand(0, 2)

        page.enqueue(MockResponse().setBody("hello through the proxy"))
        val target = page.url("/live/seg%2Fone.ts?a=ab+cd&b=x%26y")
        val response = http.newCall(proxy.requestBuilder(baseUrl = target).build()).execute()
        assertEquals(200, response.code)
        assertEquals("hello through the proxy", response.body!!.string())
        // The encoded slash, plus sign and ampersand reach the server unchanged, so the proxy
        // passes the path and query through as given.
        assertEquals("/live/seg%2Fone.ts?a=ab+cd&b=x%26y", page.takeRequest().path)

        proxy.updateConfig("""{"booster":null}""")
        assertEquals("""{"booster":null}""", ShadowBolinaNative.config(pointer(proxy)))
        // A null config leaves the previous one in place.
        proxy.updateConfig(null)
        assertEquals("""{"booster":null}""", ShadowBolinaNative.config(pointer(proxy)))
        assertEquals(1, NativeLayer.calls().count { it.startsWith("runProxy(") })

        proxy.destroy()
        // Destroying the proxy asks the system to stop BolinaService.
        assertEquals(BolinaService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        // repeat is inline, so return leaves the test as soon as stopProxy is recorded; the polls
        // allow about 2 s.
        repeat(100) { if (NativeLayer.calls().any { it.startsWith("stopProxy(") }) return else Thread.sleep(20) }
        throw AssertionError("the service must stop its proxy")
    }

    @Test
    fun anExistingCertificateIsKeptAndAGivenConfigIsUsed() {
        val certificate = app.cacheDir.resolve("certs").apply { mkdirs() }.resolve("root.pem")
        certificate.writeText("kept")
        val proxy = BolinaService.Proxy.createOrNull(app, "acme", "uuid-1", """{"booster":null}""")!!
        assertEquals("kept", certificate.readText())
        assertEquals("""{"booster":null}""", ShadowBolinaNative.config(pointer(proxy)))
        // The recorded call carries the account name and the given id.
        assertTrue(NativeLayer.calls().contains("createProxy(acme, uuid-1, com.dialog.tv)"))
    }

    @Test
    fun theConfigModelsParseWithDefaultsAndRefuseNulls() {
        val adapter = Moshi.Builder().build().adapter(NativeConfig::class.java)
        // JSON keys differ from property names: "booster" fills bolina, "feature_flags" fills
        // featureFlags and "certs" fills certificatesEnabled.
        val config = adapter.fromJson("""{"booster":{"endpoint":{"domain":"d.example"}},"feature_flags":{"probing":true},
            "endpoints":{"api":null,"analytics":{"npaw":{"url":"a.example","port":443},"cdvl":null},"monitoring":null},
            "debug":{"certs":false}}""")!!
        assertEquals("d.example", config.bolina!!.endpoint!!.domain)
        // Absent fields take defaults: an empty endpoints list, zeroRTT and cache set to true, and
        // a null selfSignedCertificatesAllowed.
        assertEquals(listOf<String>(), config.bolina!!.endpoint!!.endpoints)
        assertTrue(config.featureFlags!!.probing && config.featureFlags!!.zeroRTT && config.featureFlags!!.cache)
        assertEquals(443, config.endpoints!!.analytics!!.npaw!!.port)
        assertEquals(false, config.debug!!.certificatesEnabled)
        assertNull(config.debug!!.selfSignedCertificatesAllowed)
        // Serializing the config and reading it back gives an equal object.
        assertEquals(config, adapter.fromJson(adapter.toJson(config)))
        try {
            // A null for the non-null url fails with a JsonDataException that names the field.
            adapter.fromJson("""{"booster":null,"endpoints":{"api":null,"analytics":{"npaw":{"url":null,"port":1},"cdvl":null},"monitoring":null}}""")
            throw AssertionError("a null url must be refused")
        } catch (e: JsonDataException) {
            assertTrue(e.message!!.contains("url"))
        }
    }
}

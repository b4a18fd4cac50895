package com.npaw.exoplayer

import android.net.Uri
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.npaw.NpawPlugin
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExoPlayerBalancerTest {
    private val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    private fun read(factory: com.google.android.exoplayer2.upstream.DataSource.Factory, spec: DataSpec): String {
        val source = factory.createDataSource()
        val length = source.open(spec)
        val buffer = ByteArray(64)
        var text = ""
        while (true) {
            val read = source.read(buffer, 0, buffer.size)
            if (read < 0) break
            text += String(buffer, 0, read)
        }
        source.close()
        assertEquals(text.length.toLong(), length)
        return text
    }

    @Test
    fun theDataSourcesReadThroughTheBalancersClientWithTheExtraHeaders() {
        server.enqueue(MockResponse().setBody("segment-one"))
        server.enqueue(MockResponse().setResponseCode(206).setBody("ment"))
        server.enqueue(MockResponse().setResponseCode(404).setBody("gone"))
        val plugin = NpawPlugin()
        val client = OkHttpClient.Builder().build()
        val balancer = ExoPlayerBalancer(plugin).setCustomOkHttpClient(client)
        assertSame(client, plugin.balancer.client)

        val uri = Uri.parse(server.url("/seg.ts").toString())
        assertEquals("segment-one", read(balancer.getDataSourceFactory(mapOf("X-Cdn-Token" to "t1")), DataSpec(uri)))
        assertEquals("t1", server.takeRequest().getHeader("X-Cdn-Token"))

        assertEquals("ment", read(balancer.getDataSourceFactory(null), DataSpec(uri, 3, 4)))
        val ranged = server.takeRequest()
        assertEquals("bytes=3-6", ranged.getHeader("Range"))
        assertNull(ranged.getHeader("X-Cdn-Token"))

        try {
            balancer.getDataSourceFactory().createDataSource().open(DataSpec(uri))
            throw AssertionError("a 404 must not open")
        } catch (e: HttpDataSource.InvalidResponseCodeException) {
            assertEquals(404, e.responseCode)
            assertEquals("gone", String(e.responseBody))
        }

        val source = balancer.getMediaSourceFactory().createMediaSource(MediaItem.fromUri(uri))
        assertEquals(uri, source.mediaItem.localConfiguration!!.uri)
    }
}

/*
 * Checks that ExoPlayerBalancer hands a caller's OkHttpClient to the plugin's balancer, and that
 * the data sources it builds fetch through that client with per-factory extra headers. The tests
 * run under Robolectric against a local MockWebServer. Each opened data source uses one queued
 * response, and takeRequest returns the recorded requests in the order they were sent. The media
 * source factory is checked only for keeping the item's URI.
 */
package com.npaw.exoplayer

import android.net.Uri
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.upstream.DataSpec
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

    /**
     * Opening the source sends the HTTP request and closing it releases the connection; the result
     * of run is discarded.
     */
    private fun open(factory: com.google.android.exoplayer2.upstream.DataSource.Factory, uri: Uri) =
        factory.createDataSource().run {
            open(DataSpec(uri))
            close()
        }

    @Test
    fun theDataSourcesReadThroughTheBalancersClientWithTheExtraHeaders() {
        // Two bodies are queued because the test opens exactly two data sources, one per factory.
        server.enqueue(MockResponse().setBody("segment-one"))
        server.enqueue(MockResponse().setBody("segment-two"))
        val plugin = NpawPlugin()
        val client = OkHttpClient.Builder().build()
        val balancer = ExoPlayerBalancer(plugin).setCustomOkHttpClient(client)
        // assertSame requires the very client instance, not an equal one, to reach the balancer.
        assertSame(client, plugin.balancer.client)

        val uri = Uri.parse(server.url("/seg.ts").toString())
        open(balancer.getDataSourceFactory(mapOf("X-Cdn-Token" to "t1")), uri)
        assertEquals("t1", server.takeRequest().getHeader("X-Cdn-Token"))
        // A null header map is expected to send no extra header, which also shows the token set on
        // the first factory does not carry over to a later one.
        open(balancer.getDataSourceFactory(null), uri)
        assertNull(server.takeRequest().getHeader("X-Cdn-Token"))

        val source = balancer.getMediaSourceFactory().createMediaSource(MediaItem.fromUri(uri))
        assertEquals(uri, source.mediaItem.localConfiguration!!.uri)
    }
}

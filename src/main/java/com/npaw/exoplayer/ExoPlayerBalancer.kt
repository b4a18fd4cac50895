/*
 * Builds ExoPlayer data and media source factories that load media through the OkHttp client held
 * by the plugin's balancer. setCustomOkHttpClient replaces that client on the balancer and returns
 * this for chaining. Each factory method reads npawPlugin.balancer.client at call time, so
 * factories built after the swap use the new client.
 */
package com.npaw.exoplayer

import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.upstream.DataSource
import com.npaw.NpawPlugin
import okhttp3.OkHttpClient

class ExoPlayerBalancer(private val npawPlugin: NpawPlugin) {

    fun getDataSourceFactory(): DataSource.Factory {
        return OkHttpDataSource.Factory(npawPlugin.balancer.client)
    }

    fun getMediaSourceFactory(): DefaultMediaSourceFactory {
        return DefaultMediaSourceFactory(getDataSourceFactory())
    }

    fun setCustomOkHttpClient(okHttpClient: OkHttpClient): ExoPlayerBalancer {
        npawPlugin.balancer.setCustomOkHttpClient(okHttpClient)
        return this
    }

    fun getDataSourceFactory(headers: Map<String, String>?): DataSource.Factory {
        // Null or empty headers fall back to the plain factory, so no extra client is built.
        return if (headers == null || headers.isEmpty()) {
            getDataSourceFactory()
        } else {
            // Clone your default client to make sure other parameters
            // (timeouts, dispatchers, etc.) are carried over
            val builder = npawPlugin.balancer.client.newBuilder()

            // Add an interceptor that attaches each of your custom headers
            builder.addInterceptor { chain ->
                val original = chain.request()
                val requestBuilder = original.newBuilder().apply {
                    // addHeader appends, so a header already on the request keeps its old value
                    // next to the new one.
                    headers.forEach { (key, value) ->
                        addHeader(key, value)
                    }
                }
                chain.proceed(requestBuilder.build())
            }

            OkHttpDataSource.Factory(builder.build())
        }
    }
}

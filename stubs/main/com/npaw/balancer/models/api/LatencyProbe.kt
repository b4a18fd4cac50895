/* Stand-in for the CDN balancer's latency probe settings (parsed by LatencyProbeJsonAdapter). */
package com.npaw.balancer.models.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LatencyProbe(
    val callTimeoutMilliseconds: Long = 3_000,
    val timeBetweenCallsMilliseconds: Long = 500,
    val timeBetweenBurstsMilliseconds: Long = 30_000
)

/*
 * Holds four on/off switches read from JSON, where two of them use snake_case keys, and the
 * default value of each switch is shown.
 */
package com.npaw.bolina.models.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FeatureFlags(
    val probing: Boolean = false,
    @Json(name = "zero_rtt")
    val zeroRTT: Boolean = true,
    val cache: Boolean = true,
    @Json(name = "remote_configuration")
    val remoteConfiguration: Boolean = false
)

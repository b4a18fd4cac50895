/*
 * Describes service endpoints grouped as api, analytics and monitoring, where each section and
 * each endpoint is nullable. Keys without @Json match the property names. Moshi generates adapters
 * for the outer class and all four nested classes.
 */
package com.npaw.bolina.models.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Endpoints(
    val api: Api?,
    val analytics: Analytics?,
    val monitoring: Monitoring?
) {
    @JsonClass(generateAdapter = true)
    data class Api(
        @Json(name = "cdvl_core") val core: Endpoint?,
        @Json(name = "cdvl_cache") val cache: Endpoint?,
        @Json(name = "cdvl_rs") val recommendationSystem: Endpoint?
    )

    @JsonClass(generateAdapter = true)
    data class Analytics(
        val npaw: Endpoint?,
        @Json(name = "cdvl") val codavel: Endpoint?
    )

    @JsonClass(generateAdapter = true)
    data class Monitoring(
        @Json(name = "cdvl") val codavel: Endpoint?
    )

    /**
     * url and port are non-nullable and have no defaults, so each endpoint object needs both keys.
     */
    @JsonClass(generateAdapter = true)
    data class Endpoint(
        val url: String,
        val port: Int
    )
}

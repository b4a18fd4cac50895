/*
 * Holds the parsed native configuration: feature flags, endpoints, booster settings under the name
 * bolina, and debug options.
 */
package com.npaw.bolina.models.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class NativeConfig(
    @Json(name = "feature_flags") public val featureFlags: FeatureFlags? = null,
    public val endpoints: Endpoints? = null,
    @Json(name = "booster") public val bolina: Bolina?,
    public val debug: Debug? = null
)

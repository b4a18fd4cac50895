package com.npaw.bolina.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class Endpoints_ApiJsonAdapter(moshi: Moshi) : JsonAdapter<Endpoints.Api>() {
    /**
     * The JSON names differ from the property names, and their order sets the indices 0 to 2 that
     * are matched in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("cdvl_core", "cdvl_cache", "cdvl_rs")
    /**
     * Only one adapter is created, and it serves all three properties even though it is labelled
     * "core".
     */
    private val nullableEndpointAdapter: JsonAdapter<Endpoints.Endpoint?> = moshi.adapter(Endpoints.Endpoint::class.java, emptySet(), "core")
    override fun toString(): String {
        return buildString(35) {
            append("GeneratedJsonAdapter(").append("Endpoints.Api").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): Endpoints.Api {
        var core: Endpoints.Endpoint? = null
        var cache: Endpoints.Endpoint? = null
        var recommendationSystem: Endpoints.Endpoint? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> core = nullableEndpointAdapter.fromJson(reader)
                1 -> cache = nullableEndpointAdapter.fromJson(reader)
                2 -> recommendationSystem = nullableEndpointAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return Endpoints.Api(
            core = core,
            cache = cache,
            recommendationSystem = recommendationSystem
        )
    }

    /**
     * Writing uses the prefixed JSON names, so a value that is read and then written again keeps
     * the same keys.
     */
    override fun toJson(writer: JsonWriter, value_: Endpoints.Api?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("cdvl_core")
        nullableEndpointAdapter.toJson(writer, value_.core)
        writer.name("cdvl_cache")
        nullableEndpointAdapter.toJson(writer, value_.cache)
        writer.name("cdvl_rs")
        nullableEndpointAdapter.toJson(writer, value_.recommendationSystem)
        writer.endObject()
    }
}

package com.npaw.bolina.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class Endpoints_AnalyticsJsonAdapter(moshi: Moshi) : JsonAdapter<Endpoints.Analytics>() {
    /**
     * The index that selectName returns follows this order, so "npaw" is 0 and "cdvl" is 1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("npaw", "cdvl")
    private val nullableEndpointAdapter: JsonAdapter<Endpoints.Endpoint?> = moshi.adapter(Endpoints.Endpoint::class.java, emptySet(), "npaw")
    override fun toString(): String {
        return buildString(41) {
            append("GeneratedJsonAdapter(").append("Endpoints.Analytics").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): Endpoints.Analytics {
        var npaw: Endpoints.Endpoint? = null
        var codavel: Endpoints.Endpoint? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> npaw = nullableEndpointAdapter.fromJson(reader)
                // The JSON key "cdvl" fills the Kotlin property codavel. For example,
                // {"cdvl":{...}} yields npaw null with codavel set.
                1 -> codavel = nullableEndpointAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return Endpoints.Analytics(
            npaw = npaw,
            codavel = codavel
        )
    }

    /**
     * Both keys are always written in the same order, even when their values are null.
     */
    override fun toJson(writer: JsonWriter, value_: Endpoints.Analytics?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("npaw")
        nullableEndpointAdapter.toJson(writer, value_.npaw)
        writer.name("cdvl")
        nullableEndpointAdapter.toJson(writer, value_.codavel)
        writer.endObject()
    }
}

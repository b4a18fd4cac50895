package com.npaw.bolina.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class Endpoints_MonitoringJsonAdapter(moshi: Moshi) : JsonAdapter<Endpoints.Monitoring>() {
    /**
     * With a single option, selectName returns 0 for "cdvl" and -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("cdvl")
    private val nullableEndpointAdapter: JsonAdapter<Endpoints.Endpoint?> = moshi.adapter(Endpoints.Endpoint::class.java, emptySet(), "codavel")
    override fun toString(): String {
        return buildString(42) {
            append("GeneratedJsonAdapter(").append("Endpoints.Monitoring").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): Endpoints.Monitoring {
        var codavel: Endpoints.Endpoint? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // If "cdvl" appears more than once, the last value replaces the earlier ones.
                0 -> codavel = nullableEndpointAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return Endpoints.Monitoring(
            codavel = codavel
        )
    }

    /**
     * The "cdvl" key is always written, and a null codavel is handed to the nullable adapter.
     */
    override fun toJson(writer: JsonWriter, value_: Endpoints.Monitoring?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("cdvl")
        nullableEndpointAdapter.toJson(writer, value_.codavel)
        writer.endObject()
    }
}

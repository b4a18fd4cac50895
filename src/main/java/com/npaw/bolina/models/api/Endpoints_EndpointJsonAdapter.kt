package com.npaw.bolina.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class Endpoints_EndpointJsonAdapter(moshi: Moshi) : JsonAdapter<Endpoints.Endpoint>() {
    private val options: JsonReader.Options = JsonReader.Options.of("url", "port")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "url")
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "port")
    override fun toString(): String {
        return buildString(40) {
            append("GeneratedJsonAdapter(").append("Endpoints.Endpoint").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): Endpoints.Endpoint {
        var url: String? = null
        var port: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit null, such as "url":null, throws right away and names both the
                // property and the JSON key.
                0 -> url = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("url", "url", reader)
                // A port that the Int adapter returns as null is rejected here in the same way as
                // a null url.
                1 -> port = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("port", "port", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // These checks run only after endObject, so key order does not matter. For example,
        // {"port":443} reaches here with url still null and throws a missing-property error for
        // url.
        return Endpoints.Endpoint(
            url = url ?: throw Util.missingProperty("url", "url", reader),
            port = port ?: throw Util.missingProperty("port", "port", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: Endpoints.Endpoint?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("url")
        stringAdapter.toJson(writer, value_.url)
        writer.name("port")
        intAdapter.toJson(writer, value_.port)
        writer.endObject()
    }
}

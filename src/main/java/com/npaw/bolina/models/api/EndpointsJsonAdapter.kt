/*
 * Converts the JSON object that lists the api, analytics and monitoring endpoint groups to and
 * from an Endpoints value. Each group is read and written by its own nested adapter, which Moshi
 * looks up once in the constructor and reuses on every call. fromJson walks the object key by key,
 * while toJson always writes all three keys in a fixed order. Unknown keys are skipped, and absent
 * keys leave their group null.
 */
package com.npaw.bolina.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class EndpointsJsonAdapter(moshi: Moshi) : JsonAdapter<Endpoints>() {
    /**
     * The position of each name here is the index that selectName returns, so the branches in
     * fromJson must stay in this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("api", "analytics", "monitoring")
    private val nullableApiAdapter: JsonAdapter<Endpoints.Api?> = moshi.adapter(Endpoints.Api::class.java, emptySet(), "api")
    private val nullableAnalyticsAdapter: JsonAdapter<Endpoints.Analytics?> = moshi.adapter(Endpoints.Analytics::class.java, emptySet(), "analytics")
    private val nullableMonitoringAdapter: JsonAdapter<Endpoints.Monitoring?> = moshi.adapter(Endpoints.Monitoring::class.java, emptySet(), "monitoring")
    override fun toString(): String {
        return buildString(31) {
            append("GeneratedJsonAdapter(").append("Endpoints").append(')')
        }
    }

    override fun fromJson(reader: JsonReader): Endpoints {
        var api: Endpoints.Api? = null
        var analytics: Endpoints.Analytics? = null
        var monitoring: Endpoints.Monitoring? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Each key found sets its own local. A repeated key keeps its last value, and a key
            // that never appears stays null.
            when (reader.selectName(options)) {
                0 -> api = nullableApiAdapter.fromJson(reader)
                1 -> analytics = nullableAnalyticsAdapter.fromJson(reader)
                2 -> monitoring = nullableMonitoringAdapter.fromJson(reader)
                -1 -> {
                    // Both the name and its whole value are skipped, so the reader is left at the
                    // next key even when the unknown value is a nested object or array.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return Endpoints(
            api = api,
            analytics = analytics,
            monitoring = monitoring
        )
    }

    /**
     * A missing Endpoints value is rejected here. Null groups inside a present value are passed on
     * to their nullable adapters.
     */
    override fun toJson(writer: JsonWriter, value_: Endpoints?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("api")
        nullableApiAdapter.toJson(writer, value_.api)
        writer.name("analytics")
        nullableAnalyticsAdapter.toJson(writer, value_.analytics)
        writer.name("monitoring")
        nullableMonitoringAdapter.toJson(writer, value_.monitoring)
        writer.endObject()
    }
}

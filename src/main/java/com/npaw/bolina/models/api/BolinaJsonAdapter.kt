/*
 * Converts between Bolina and a JSON object keyed endpoint, timeouts, log, dns and core, handing
 * each value to a nested adapter taken once from the Moshi instance. fromJson keeps decoded values
 * in locals and records in a bit mask which optional keys appeared. The mask then chooses between
 * Bolina's plain constructor and its reflected, cached defaults constructor. toJson writes the
 * five keys in a fixed order.
 */
package com.npaw.bolina.models.api

import com.npaw.bolina.models.api.Bolina.Core
import com.npaw.bolina.models.api.Bolina.DNS
import com.npaw.bolina.models.api.Bolina.Endpoint
import com.npaw.bolina.models.api.Bolina.Log
import com.npaw.bolina.models.api.Bolina.Timeouts
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * JSON adapter for [Bolina].
 */
public class BolinaJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Bolina>() {
    /**
     * Index order here must match the cases in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("endpoint", "timeouts", "log",
            "dns", "core")

    private val nullableEndpointAdapter: JsonAdapter<Endpoint?> =
            moshi.adapter<Endpoint?>(Endpoint::class.java, emptySet(), "endpoint")

    private val nullableTimeoutsAdapter: JsonAdapter<Timeouts?> =
            moshi.adapter<Timeouts?>(Timeouts::class.java, emptySet(), "timeouts")

    private val nullableLogAdapter: JsonAdapter<Log?> =
            moshi.adapter<Log?>(Log::class.java, emptySet(), "log")

    private val nullableDNSAdapter: JsonAdapter<DNS?> =
            moshi.adapter<DNS?>(DNS::class.java, emptySet(), "dns")

    private val nullableCoreAdapter: JsonAdapter<Core?> =
            moshi.adapter<Core?>(Core::class.java, emptySet(), "core")

    @Volatile
    private var constructorRef: Constructor<Bolina>? = null

    override fun toString(): String = buildString(28) {
        append("GeneratedJsonAdapter(").append("Bolina").append(')')
    }

    override fun fromJson(reader: JsonReader): Bolina {
        var endpoint: Endpoint? = null
        var timeouts: Timeouts? = null
        var log: Log? = null
        var dns: DNS? = null
        var core: Core? = null
        // Bits start set; timeouts, log, dns and core clear bits 1 to 4 when read, and a bit still
        // set makes the defaults constructor use that parameter's default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // endpoint clears no bit, so bit 0 stays set on every path.
                0 -> endpoint = nullableEndpointAdapter.fromJson(reader)
                1 -> {
                    timeouts = nullableTimeoutsAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    log = nullableLogAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    dns = nullableDNSAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    core = nullableCoreAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
            }
        }
        reader.endObject()
        // 0xffffffe1 is -1 with bits 1-4 cleared, reached only when all four keys were read; a key
        // given as JSON null still counts, passing null instead of the default.
        if (mask0 == 0xffffffe1.toInt()) {
            return Bolina(
                    endpoint = endpoint,
                    timeouts = timeouts,
                    log = log,
                    dns = dns,
                    core = core
            )
        } else {
            val localConstructor: Constructor<Bolina> = this.constructorRef ?:
                    Bolina::class.java.getDeclaredConstructor(Endpoint::class.java, Timeouts::class.java, Log::class.java, DNS::class.java, Core::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                    .also { this.constructorRef = it }
            // With only timeouts present the mask is 0xfffffffd, so log, dns and core take
            // defaults; the trailing null fills the DefaultConstructorMarker slot.
            return localConstructor.newInstance(endpoint, timeouts, log, dns, core, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, `value`: Bolina?) {
        // Null is refused; callers needing null output wrap the adapter with nullSafe().
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("endpoint")
        nullableEndpointAdapter.toJson(writer, value.endpoint)
        writer.name("timeouts")
        nullableTimeoutsAdapter.toJson(writer, value.timeouts)
        writer.name("log")
        nullableLogAdapter.toJson(writer, value.log)
        writer.name("dns")
        nullableDNSAdapter.toJson(writer, value.dns)
        writer.name("core")
        nullableCoreAdapter.toJson(writer, value.core)
        writer.endObject()
    }
}

/*
 * Converts between Bolina.Core and a JSON object with snake_case keys such as cache_folder,
 * keep_alive and cache_ttl, mapping them to differently named Kotlin properties. fromJson reads
 * keys in any order, stores each decoded value in a local and clears one mask bit per key seen. It
 * then builds Core directly when all eight keys appeared, or through the reflected defaults
 * constructor otherwise. toJson emits every property under its JSON key in a fixed order, and
 * adapters are created once and shared by fields of the same type.
 */
package com.npaw.bolina.models.api

import com.npaw.bolina.models.api.Bolina.Core
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * JSON adapter for [Bolina.Core].
 */
public class Bolina_CoreJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Core>() {
    /**
     * Index n here maps to case n in fromJson and to mask bit n, e.g. cache_ttl is index 6 and
     * clears bit 6 (0x40).
     */
    private val options: JsonReader.Options = JsonReader.Options.of("cache_folder", "certs_folder",
            "monitor_connection", "max_events", "keep_alive", "max_unacked_packets", "cache_ttl",
            "protocol")

    /**
     * Serves both cache_folder and certs_folder.
     */
    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter<String?>(String::class.java, emptySet(), "cacheFolder")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
            moshi.adapter<Boolean?>(Boolean::class.javaObjectType, emptySet(), "monitorConnection")

    /**
     * Serves max_events, max_unacked_packets and cache_ttl.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> =
            moshi.adapter<Int?>(Int::class.javaObjectType, emptySet(), "maxEvents")

    private val nullableLongAdapter: JsonAdapter<Long?> =
            moshi.adapter<Long?>(Long::class.javaObjectType, emptySet(), "keepAliveMilliseconds")

    private val nullableProtocolAdapter: JsonAdapter<Core.Protocol?> =
            moshi.adapter<Core.Protocol?>(Core.Protocol::class.java, emptySet(), "protocol")

    @Volatile
    private var constructorRef: Constructor<Core>? = null

    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("Bolina.Core").append(')')
    }

    override fun fromJson(reader: JsonReader): Core {
        var cacheFolder: String? = null
        var certsFolder: String? = null
        var monitorConnection: Boolean? = null
        var maxEvents: Int? = null
        var keepAliveMilliseconds: Long? = null
        var maximumUnacknowledgedPackets: Int? = null
        var cacheTimeToLiveSeconds: Int? = null
        var `protocol`: Core.Protocol? = null
        // Starts with all 32 bits set; each of the eight keys clears its own bit 0-7, and bits
        // still set mark parameters that the defaults constructor must default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key overwrites the earlier value, and its bit simply stays cleared.
            when (reader.selectName(options)) {
                -1 -> {
                    // Keys outside the eight are skipped together with their values.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    cacheFolder = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    certsFolder = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    monitorConnection = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    maxEvents = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    keepAliveMilliseconds = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    maximumUnacknowledgedPackets = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    cacheTimeToLiveSeconds = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    `protocol` = nullableProtocolAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
            }
        }
        reader.endObject()
        // 0xffffff00 means bits 0-7 were all cleared, i.e. every key was read; a key given as JSON
        // null still clears its bit, so null reaches Core instead of the default.
        if (mask0 == 0xffffff00.toInt()) {
            return Core(
                    cacheFolder = cacheFolder,
                    certsFolder = certsFolder,
                    monitorConnection = monitorConnection,
                    maxEvents = maxEvents,
                    keepAliveMilliseconds = keepAliveMilliseconds,
                    maximumUnacknowledgedPackets = maximumUnacknowledgedPackets,
                    cacheTimeToLiveSeconds = cacheTimeToLiveSeconds,
                    `protocol` = `protocol`
            )
        } else {
            // Parameter types must match the synthetic constructor exactly: the eight boxed
            // property types, the Int mask and the DefaultConstructorMarker.
            val localConstructor: Constructor<Core> = this.constructorRef ?:
                    Core::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java, Boolean::class.javaObjectType, Int::class.javaObjectType,
                    Long::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType,
                    Core.Protocol::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            // Example: JSON with only max_events and protocol leaves mask 0xffffff77, so the other
            // six parameters take their declared defaults; null fills the marker slot.
            return localConstructor.newInstance(cacheFolder, certsFolder, monitorConnection,
                    maxEvents, keepAliveMilliseconds, maximumUnacknowledgedPackets,
                    cacheTimeToLiveSeconds, `protocol`, mask0, null)
        }
    }

    override fun toJson(writer: JsonWriter, `value`: Core?) {
        // A null Core is refused; nullSafe() handles null output.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("cache_folder")
        nullableStringAdapter.toJson(writer, value.cacheFolder)
        writer.name("certs_folder")
        nullableStringAdapter.toJson(writer, value.certsFolder)
        writer.name("monitor_connection")
        nullableBooleanAdapter.toJson(writer, value.monitorConnection)
        writer.name("max_events")
        nullableIntAdapter.toJson(writer, value.maxEvents)
        writer.name("keep_alive")
        nullableLongAdapter.toJson(writer, value.keepAliveMilliseconds)
        writer.name("max_unacked_packets")
        nullableIntAdapter.toJson(writer, value.maximumUnacknowledgedPackets)
        writer.name("cache_ttl")
        nullableIntAdapter.toJson(writer, value.cacheTimeToLiveSeconds)
        writer.name("protocol")
        nullableProtocolAdapter.toJson(writer, value.protocol)
        writer.endObject()
    }
}

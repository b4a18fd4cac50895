/*
 * Converts FeatureFlags to and from a JSON object with four boolean keys through Moshi. On
 * reading, it matches each key against a fixed options table and parses the value with one shared
 * Boolean adapter. It also clears one bit in a mask for each key it sees. After the object closes,
 * the mask decides between the plain constructor and a cached reflective default-argument
 * constructor. Writing emits all four keys in the same fixed order.
 */
package com.npaw.bolina.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FeatureFlagsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<FeatureFlags>() {
    /**
     * The order here fixes the indices selectName returns: 0 is probing, 1 is zero_rtt, 2 is cache
     * and 3 is remote_configuration. The mask bits use the same numbering.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("probing", "zero_rtt", "cache", "remote_configuration")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(
        Boolean::class.java,
        emptySet(), "probing"
    )

    /**
     * Holds the default-argument constructor once it has been looked up. If two threads race, both
     * perform the lookup and either result works.
     */
    @Volatile
    private var constructorRef: Constructor<FeatureFlags>? = null

    override fun toString(): String = "GeneratedJsonAdapter(FeatureFlags)"

    override fun fromJson(reader: JsonReader): FeatureFlags? {

        var probing: Boolean? = false
        var zeroRTT: Boolean? = false
        var cache: Boolean? = false
        var remoteConfiguration: Boolean? = false
        // Bit i stays set while key i is absent, which marks that parameter for its default value.
        var mask = 0xffffffff.toInt() // Poor man's bitset.

        reader.beginObject()

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown keys are skipped together with their values, so extra fields in the
                    // JSON do not fail the parse.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    // An explicit JSON null is rejected here with an error naming the field,
                    // rather than falling back to a default.
                    probing = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "probing",
                        "probing", reader
                    )
                    mask = mask and 0xfffffffe.toInt()
                }

                1 -> {
                    zeroRTT = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "zeroRTT",
                        "zero_rtt", reader
                    )
                    mask = mask and 0xfffffffd.toInt()
                }

                2 -> {
                    cache = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "cache",
                        "cache", reader
                    )
                    mask = mask and 0xfffffffb.toInt()
                }

                3 -> {
                    remoteConfiguration =
                        booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                            "remoteConfiguration",
                            "remote_configuration", reader
                        )
                    mask = mask and 0xfffffff7.toInt()
                }
            }
        }

        reader.endObject()

        // This matches when all four keys were read: 0xffffffff with bits 0 to 3 cleared equals
        // 0xfffffff0.
        return if (mask == 0xfffffff0.toInt()) {
            FeatureFlags(
                probing = probing as Boolean,
                zeroRTT = zeroRTT as Boolean,
                cache = cache as Boolean,
                remoteConfiguration = remoteConfiguration as Boolean
            )
        } else {
            // Example: JSON with only probing and cache gives 0xfffffffa. Bits 1 and 3 are still
            // set, so the constructor takes defaults for zeroRTT and remoteConfiguration in place
            // of the false placeholders passed for them.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<FeatureFlags> =
                this.constructorRef ?: FeatureFlags::class.java.getDeclaredConstructor(
                    Boolean::class.javaPrimitiveType,
                    Boolean::class.javaPrimitiveType,
                    Boolean::class.javaPrimitiveType,
                    Boolean::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                )
                    .also { this.constructorRef = it }
            localConstructor.newInstance(
                probing, zeroRTT, cache, remoteConfiguration,
                mask, null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value: FeatureFlags?) {
        // A null value is refused here, so nullable output has to go through a nullSafe() wrapper.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("probing")
        booleanAdapter.toJson(writer, value.probing)
        writer.name("zero_rtt")
        booleanAdapter.toJson(writer, value.zeroRTT)
        writer.name("cache")
        booleanAdapter.toJson(writer, value.cache)
        writer.name("remote_configuration")
        booleanAdapter.toJson(writer, value.remoteConfiguration)
        writer.endObject()
    }
}

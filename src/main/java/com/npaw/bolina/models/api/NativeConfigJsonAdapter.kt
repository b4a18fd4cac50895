/*
 * Converts NativeConfig to and from JSON through Moshi. Each of the four nested objects is handled
 * by its own adapter taken from the shared Moshi instance. On reading, it stores whatever each
 * adapter returns, nulls included, and skips unknown keys. A bit mask records which defaulted
 * fields appeared, and that mask chooses between direct construction and a cached reflective
 * default-argument constructor. Writing emits every key in a fixed order.
 */
package com.npaw.bolina.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class NativeConfigJsonAdapter(
    moshi: Moshi
) : JsonAdapter<NativeConfig>() {
    /**
     * The index order here is also the bit numbering: feature_flags is 0, endpoints 1, booster 2
     * and debug 3.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("feature_flags", "endpoints", "booster", "debug")

    private val nullableFeatureFlagsAdapter: JsonAdapter<FeatureFlags?> =
        moshi.adapter(FeatureFlags::class.java, emptySet(), "featureFlags")


    private val nullableEndpointsAdapter: JsonAdapter<Endpoints?> = moshi.adapter(
        Endpoints::class.java,
        emptySet(), "endpoints"
    )

    private val nullableBolinaAdapter: JsonAdapter<Bolina?> = moshi.adapter(
        Bolina::class.java,
        emptySet(), "bolina"
    )

    private val nullableDebugAdapter: JsonAdapter<Debug?> = moshi.adapter(
        Debug::class.java,
        emptySet(), "debug"
    )

    @Volatile
    private var constructorRef: Constructor<NativeConfig>? = null

    override fun toString(): String = "GeneratedJsonAdapter(NativeConfig)"

    override fun fromJson(reader: JsonReader): NativeConfig? {

        var featureFlags: FeatureFlags? = null
        var endpoints: Endpoints? = null
        var bolina: Bolina? = null
        var debug: Debug? = null
        // Bits 0, 1 and 3 are cleared when their keys are read, but bit 2 is never cleared.
        var mask = 0xffffffff.toInt() // Poor man's bitset.

        reader.beginObject()

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    // An explicit null is accepted and stored, and it still clears the bit, so the
                    // field counts as present.
                    featureFlags = nullableFeatureFlagsAdapter.fromJson(reader)
                    mask = mask and 0xfffffffe.toInt()
                }

                1 -> {
                    endpoints = nullableEndpointsAdapter.fromJson(reader)
                    mask = mask and 0xfffffffd.toInt()
                }

                2 -> {
                    // bolina has no default in NativeConfig, so reading booster leaves the mask
                    // unchanged. If the key is absent, bolina stays null.
                    bolina = nullableBolinaAdapter.fromJson(reader)
                }

                3 -> {
                    debug = nullableDebugAdapter.fromJson(reader)
                    mask = mask and 0xfffffff7.toInt()
                }
            }
        }

        reader.endObject()

        // 0xfffffff4 is the full mask minus bits 0, 1 and 3. It matches when feature_flags,
        // endpoints and debug all appeared, regardless of whether booster did.
        return if (mask == 0xfffffff4.toInt()) {
            NativeConfig(
                featureFlags = featureFlags,
                endpoints = endpoints,
                bolina = bolina,
                debug = debug
            )
        } else {
            // Example: JSON without debug ends at 0xfffffffc. Bit 3 is still set, so the
            // constructor uses debug's default of null.
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<NativeConfig> =
                this.constructorRef ?: NativeConfig::class.java.getDeclaredConstructor(
                    FeatureFlags::class.java, Endpoints::class.java, Bolina::class.java,
                    Debug::class.java, Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                )
                    .also { this.constructorRef = it }
            localConstructor.newInstance(featureFlags, endpoints, bolina, debug, mask, null)
        }
    }

    override fun toJson(writer: JsonWriter, value: NativeConfig?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("feature_flags")
        nullableFeatureFlagsAdapter.toJson(writer, value.featureFlags)

        writer.name("endpoints")
        nullableEndpointsAdapter.toJson(writer, value.endpoints)

        // bolina is written under the JSON name booster, matching the name used when reading.
        writer.name("booster")
        nullableBolinaAdapter.toJson(writer, value.bolina)
        writer.name("debug")
        nullableDebugAdapter.toJson(writer, value.debug)
        writer.endObject()
    }
}

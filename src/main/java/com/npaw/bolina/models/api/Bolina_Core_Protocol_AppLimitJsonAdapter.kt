/*
 * Converts `Bolina.Core.Protocol.AppLimit` to and from a JSON object with six optional keys. Three
 * keys are doubles, two are integers, and "decrease" holds a nested object handled by the
 * `AppLimit.Decrease` adapter. On read, each recognised key fills a nullable local and unknown
 * keys are skipped. The constructor then receives all six locals, so absent keys become null
 * properties. On write, the six keys go out in the same order as they are listed for reading.
 */
package com.npaw.bolina.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * Moshi JSON adapter for [Bolina.Core.Protocol.AppLimit].
 *
 * Maps the properties of [Bolina.Core.Protocol.AppLimit] to and from their snake_case JSON field names.
 */
class Bolina_Core_Protocol_AppLimitJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<Bolina.Core.Protocol.AppLimit>() {
  /**
   * The indices 0 to 5 here drive the `when` in `fromJson`. "min_tokens" and "decrease" also
   * appear in the `Protocol` adapter, but the names are matched only within this object. Here
   * "decrease" maps to `AppLimit.Decrease`, not `Protocol.Decrease`.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
      "detection_factor",
      "extra_used_tokens",
      "min_tokens",
      "latency_threshold",
      "plr_threshold",
      "decrease",
  )

  /**
   * One boxed-Double adapter serves all three double fields, despite its field-name argument
   * naming only `detectionFactor`. Boxing lets a JSON null yield null.
   */
  private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "detectionFactor")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "extraUsedTokens")

  private val nullableDecreaseAdapter: JsonAdapter<Bolina.Core.Protocol.AppLimit.Decrease?> =
      moshi.adapter(Bolina.Core.Protocol.AppLimit.Decrease::class.java, emptySet(), "decrease")

  /**
   * The capacity hint matches the exact length: 21 characters, plus 29 for the type name, plus 1
   * gives 51.
   */
  override fun toString(): String = buildString(51) {
      append("GeneratedJsonAdapter(").append("Bolina.Core.Protocol.AppLimit").append(')')
  }

  override fun fromJson(reader: JsonReader): Bolina.Core.Protocol.AppLimit {
    var detectionFactor: Double? = null
    var extraUsedTokens: Int? = null
    var minTokens: Int? = null
    var latencyThreshold: Double? = null
    var plrThreshold: Double? = null
    var decrease: Bolina.Core.Protocol.AppLimit.Decrease? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          detectionFactor = nullableDoubleAdapter.fromJson(reader)
        }
        1 -> {
          extraUsedTokens = nullableIntAdapter.fromJson(reader)
        }
        2 -> {
          minTokens = nullableIntAdapter.fromJson(reader)
        }
        3 -> {
          latencyThreshold = nullableDoubleAdapter.fromJson(reader)
        }
        4 -> {
          plrThreshold = nullableDoubleAdapter.fromJson(reader)
        }
        5 -> {
          // The nested object is read by its own adapter. The current reader position must be at
          // the value, which `selectName` has just left it at.
          decrease = nullableDecreaseAdapter.fromJson(reader)
        }
        else -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return Bolina.Core.Protocol.AppLimit(
        detectionFactor = detectionFactor,
        extraUsedTokens = extraUsedTokens,
        minTokens = minTokens,
        latencyThreshold = latencyThreshold,
        plrThreshold = plrThreshold,
        decrease = decrease
    )
  }

  /**
   * A null top-level value throws rather than writing JSON null. Nested nulls, such as a missing
   * `decrease`, go through the nested adapter instead.
   */
  override fun toJson(writer: JsonWriter, value_: Bolina.Core.Protocol.AppLimit?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("detection_factor")
    nullableDoubleAdapter.toJson(writer, value_.detectionFactor)
    writer.name("extra_used_tokens")
    nullableIntAdapter.toJson(writer, value_.extraUsedTokens)
    writer.name("min_tokens")
    nullableIntAdapter.toJson(writer, value_.minTokens)
    writer.name("latency_threshold")
    nullableDoubleAdapter.toJson(writer, value_.latencyThreshold)
    writer.name("plr_threshold")
    nullableDoubleAdapter.toJson(writer, value_.plrThreshold)
    writer.name("decrease")
    nullableDecreaseAdapter.toJson(writer, value_.decrease)
    writer.endObject()
  }
}

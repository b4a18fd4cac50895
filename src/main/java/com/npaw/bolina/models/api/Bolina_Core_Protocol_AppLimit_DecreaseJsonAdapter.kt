/*
 * Converts `Bolina.Core.Protocol.AppLimit.Decrease` to and from a JSON object with two optional
 * double keys, "latency_threshold" and "plr_threshold", sharing one boxed-Double adapter. Keys it
 * does not recognise are skipped, and an absent key leaves its property null.
 */
package com.npaw.bolina.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * Moshi JSON adapter for [Bolina.Core.Protocol.AppLimit.Decrease].
 *
 * Maps the properties of [Bolina.Core.Protocol.AppLimit.Decrease] to and from their snake_case
 * JSON field names.
 */
class Bolina_Core_Protocol_AppLimit_DecreaseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<Bolina.Core.Protocol.AppLimit.Decrease>() {
  private val options: JsonReader.Options = JsonReader.Options.of(
      "latency_threshold",
      "plr_threshold",
  )

  private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "latencyThreshold")

  /**
   * The capacity hint is exact: 21 characters, plus 38 for the type name, plus 1 gives 60.
   */
  override fun toString(): String = buildString(60) {
      append("GeneratedJsonAdapter(").append("Bolina.Core.Protocol.AppLimit.Decrease").append(')')
  }

  /**
   * Branch 0 fills `latencyThreshold` and branch 1 fills `plrThreshold`, following the order in
   * `options`. A repeated key keeps its last value, and {} gives two null properties.
   */
  override fun fromJson(reader: JsonReader): Bolina.Core.Protocol.AppLimit.Decrease {
    var latencyThreshold: Double? = null
    var plrThreshold: Double? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          latencyThreshold = nullableDoubleAdapter.fromJson(reader)
        }
        1 -> {
          plrThreshold = nullableDoubleAdapter.fromJson(reader)
        }
        else -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return Bolina.Core.Protocol.AppLimit.Decrease(
        latencyThreshold = latencyThreshold,
        plrThreshold = plrThreshold
    )
  }

  /**
   * A null top-level value throws, so nullable callers must use `nullSafe()`. Both keys are then
   * written in `options` order.
   */
  override fun toJson(writer: JsonWriter, value_: Bolina.Core.Protocol.AppLimit.Decrease?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("latency_threshold")
    nullableDoubleAdapter.toJson(writer, value_.latencyThreshold)
    writer.name("plr_threshold")
    nullableDoubleAdapter.toJson(writer, value_.plrThreshold)
    writer.endObject()
  }
}

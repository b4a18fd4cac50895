/*
 * Converts a Decrease between a JSON object with four numeric keys and its Kotlin form. Reading
 * and writing both go through one nullable Double adapter taken from the Moshi instance. fromJson
 * walks the object once and matches each key against the options table by index, so the order of
 * names in that table must match the branches of the when. toJson writes the same four keys in the
 * same order. Every field is nullable, so an absent key and a JSON null both leave that field
 * null.
 */
package com.npaw.bolina.models.api

import com.npaw.bolina.models.api.Bolina.Core.Protocol.Decrease
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

public class Bolina_Core_Protocol_DecreaseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Decrease>() {
  /**
   * These positions are what selectName returns: 0 for latency_threshold up to 3 for beta.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("latency_threshold", "plr_threshold",
      "alpha", "beta")

  private val nullableDoubleAdapter: JsonAdapter<Double?> =
      moshi.adapter(Double::class.javaObjectType, emptySet(), "latencyThreshold")

  /**
   * The capacity 51 is the exact length of the result: a 21-character prefix, a 29-character type
   * name and the closing parenthesis.
   */
  public override fun toString(): String = buildString(51) {
      append("GeneratedJsonAdapter(").append("Bolina.Core.Protocol.Decrease").append(')') }

  public override fun fromJson(reader: JsonReader): Decrease {
    var latencyThreshold: Double? = null
    var plrThreshold: Double? = null
    var alpha: Double? = null
    var beta: Double? = null

    reader.beginObject()
    // If a key appears twice it is read again, and the later value overwrites the earlier one.
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> latencyThreshold = nullableDoubleAdapter.fromJson(reader)
        1 -> plrThreshold = nullableDoubleAdapter.fromJson(reader)
        2 -> alpha = nullableDoubleAdapter.fromJson(reader)
        3 -> beta = nullableDoubleAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return Decrease(
        latencyThreshold = latencyThreshold,
        plrThreshold = plrThreshold,
        alpha = alpha,
        beta = beta
    )
  }

  /**
   * All four keys are always written; whether a null value appears in the output depends on the
   * writer's null handling.
   */
  public override fun toJson(writer: JsonWriter, value_: Decrease?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("latency_threshold")
    nullableDoubleAdapter.toJson(writer, value_.latencyThreshold)
    writer.name("plr_threshold")
    nullableDoubleAdapter.toJson(writer, value_.plrThreshold)
    writer.name("alpha")
    nullableDoubleAdapter.toJson(writer, value_.alpha)
    writer.name("beta")
    nullableDoubleAdapter.toJson(writer, value_.beta)
    writer.endObject()
  }
}

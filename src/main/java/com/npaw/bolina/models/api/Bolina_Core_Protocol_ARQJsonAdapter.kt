/*
 * Reads and writes `Bolina.Core.Protocol.ARQ` as a JSON object with two optional integer keys,
 * both handled by one shared boxed-Int adapter. Unknown keys are skipped on read. A missing key
 * leaves its property null.
 */
package com.npaw.bolina.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * Moshi JSON adapter for [Bolina.Core.Protocol.ARQ].
 *
 * Maps the properties of [Bolina.Core.Protocol.ARQ] to and from their snake_case JSON field names.
 */
class Bolina_Core_Protocol_ARQJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<Bolina.Core.Protocol.ARQ>() {
  /**
   * `selectName` returns 0 for "lossy_block_percentage" and 1 for "first_allowed_block", and these
   * indices match the branches in `fromJson`.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
      "lossy_block_percentage",
      "first_allowed_block",
  )

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "lossyBlockPercentage")

  override fun toString(): String = buildString(46) {
      append("GeneratedJsonAdapter(").append("Bolina.Core.Protocol.ARQ").append(')')
  }

  /**
   * "first_allowed_block" fills `firstAllowedBlockNumber`, so the JSON name and the property name
   * differ. A repeated key keeps its last value.
   */
  override fun fromJson(reader: JsonReader): Bolina.Core.Protocol.ARQ {
    var lossyBlockPercentage: Int? = null
    var firstAllowedBlockNumber: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          lossyBlockPercentage = nullableIntAdapter.fromJson(reader)
        }
        1 -> {
          firstAllowedBlockNumber = nullableIntAdapter.fromJson(reader)
        }
        else -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return Bolina.Core.Protocol.ARQ(
        lossyBlockPercentage = lossyBlockPercentage,
        firstAllowedBlockNumber = firstAllowedBlockNumber
    )
  }

  /**
   * A null top-level `ARQ` throws here, which is why callers need `nullSafe()`. The fields are
   * written in `options` order.
   */
  override fun toJson(writer: JsonWriter, value_: Bolina.Core.Protocol.ARQ?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("lossy_block_percentage")
    nullableIntAdapter.toJson(writer, value_.lossyBlockPercentage)
    writer.name("first_allowed_block")
    nullableIntAdapter.toJson(writer, value_.firstAllowedBlockNumber)
    writer.endObject()
  }
}

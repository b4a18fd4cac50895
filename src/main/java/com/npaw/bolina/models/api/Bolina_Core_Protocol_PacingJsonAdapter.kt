/*
 * Maps a Pacing object to and from JSON whose keys differ from the Kotlin property names; for
 * example, app_limit_max_packets becomes maxPacketsDuringAppLimit. One nullable Int adapter serves
 * all four fields. fromJson fills local variables by key and builds the object after the closing
 * brace, and toJson emits the keys in the fixed table order. Missing keys and JSON nulls both
 * yield null properties, and unknown keys are skipped.
 */
package com.npaw.bolina.models.api

import com.npaw.bolina.models.api.Bolina.Core.Protocol.Pacing
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

public class Bolina_Core_Protocol_PacingJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Pacing>() {
  private val options: JsonReader.Options = JsonReader.Options.of("time", "max_packets",
      "app_limit_max_packets", "coded_max_packets")

  /**
   * The boxed Int type is requested so that a JSON null can come back as null for any of the four
   * fields.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(),
      "time")

  /**
   * The capacity 49 is the exact length: a 21-character prefix, a 27-character type name and one
   * parenthesis.
   */
  public override fun toString(): String = buildString(49) {
      append("GeneratedJsonAdapter(").append("Bolina.Core.Protocol.Pacing").append(')') }

  public override fun fromJson(reader: JsonReader): Pacing {
    var time: Int? = null
    var maxPackets: Int? = null
    var maxPacketsDuringAppLimit: Int? = null
    var maxCodedPackets: Int? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // selectName has already consumed the matched name, so each branch reads only the value
        // that follows it.
        0 -> time = nullableIntAdapter.fromJson(reader)
        1 -> maxPackets = nullableIntAdapter.fromJson(reader)
        2 -> maxPacketsDuringAppLimit = nullableIntAdapter.fromJson(reader)
        3 -> maxCodedPackets = nullableIntAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // This is reached only after hasNext returns false, so the object is built only once the whole
    // JSON object has been consumed.
    reader.endObject()
    return Pacing(
        time = time,
        maxPackets = maxPackets,
        maxPacketsDuringAppLimit = maxPacketsDuringAppLimit,
        maxCodedPackets = maxCodedPackets
    )
  }

  /**
   * The order of these writes sets the key order in the output and mirrors the options table.
   */
  public override fun toJson(writer: JsonWriter, value_: Pacing?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("time")
    nullableIntAdapter.toJson(writer, value_.time)
    writer.name("max_packets")
    nullableIntAdapter.toJson(writer, value_.maxPackets)
    writer.name("app_limit_max_packets")
    nullableIntAdapter.toJson(writer, value_.maxPacketsDuringAppLimit)
    writer.name("coded_max_packets")
    nullableIntAdapter.toJson(writer, value_.maxCodedPackets)
    writer.endObject()
  }
}

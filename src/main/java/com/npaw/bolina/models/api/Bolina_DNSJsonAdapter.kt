/*
 * Reads and writes the DNS object, whose single external_dns string maps to externalDNS. fromJson
 * keeps only that key and skips every other one. The property stays null when the key is absent or
 * null. toJson always writes the one key.
 */
package com.npaw.bolina.models.api

import com.npaw.bolina.models.api.Bolina.DNS
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

public class Bolina_DNSJsonAdapter(
  moshi: Moshi
) : JsonAdapter<DNS>() {
  /**
   * This is a one-entry table, so selectName returns 0 for external_dns and -1 for any other name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("external_dns")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "externalDNS")

  /**
   * The capacity 32 is the exact length: a 21-character prefix, a 10-character type name and one
   * parenthesis.
   */
  public override fun toString(): String = buildString(32) { append("GeneratedJsonAdapter(").append("Bolina.DNS").append(')') }

  public override fun fromJson(reader: JsonReader): DNS {
    var externalDNS: String? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // If external_dns appears more than once, the last value is kept.
        0 -> externalDNS = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return DNS(
        externalDNS = externalDNS
    )
  }

  /**
   * Only a non-null DNS can be written; callers that may pass null need the nullSafe wrapper named
   * in the message.
   */
  public override fun toJson(writer: JsonWriter, value_: DNS?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("external_dns")
    nullableStringAdapter.toJson(writer, value_.externalDNS)
    writer.endObject()
  }
}

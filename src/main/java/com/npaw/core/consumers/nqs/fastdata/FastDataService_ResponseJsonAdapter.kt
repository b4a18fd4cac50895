/*
 * Converts FastDataService.Response to and from JSON, mapping its config to the single key "q" and
 * passing the nested object to Moshi's FastDataConfig adapter. Reading skips unknown keys and
 * throws if "q" is missing or null. Writing always emits exactly one "q" entry.
 */
package com.npaw.core.consumers.nqs.fastdata

import com.npaw.core.consumers.nqs.fastdata.FastDataService.Response
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import kotlin.collections.emptySet

internal class FastDataService_ResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Response>() {
  /**
   * selectName returns 0 for "q", the only entry here, and -1 for any other name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("q")

  private val fastDataConfigAdapter: JsonAdapter<FastDataConfig> =
      moshi.adapter(FastDataConfig::class.java, emptySet(), "config")

  override fun fromJson(reader: JsonReader): Response {
    var config: FastDataConfig? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null under "q" throws instead of leaving config unset; if "q" appears twice,
          // the later value wins.
          config = fastDataConfigAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("config", "q", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Skipping both the name and its value leaves the reader at the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A body such as {"x":1} never sets config, so this throws instead of building a Response.
    return Response(
        config = config ?: throw Util.missingProperty("config", "q", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: Response?) {
    // Null values are rejected here; callers that need null support must wrap the adapter with
    // nullSafe().
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("q")
    fastDataConfigAdapter.toJson(writer, value_.config)
    writer.endObject()
  }

  override fun toString(): String = buildString(46) {
    append("GeneratedJsonAdapter(").append("FastDataService.Response").append(')')
  }
}

/*
 * Converts Bolina.Timeouts to and from a JSON object with the keys read_timeout, udp_timeout and
 * sdk_read_timeout. fromJson reads the keys in any order and skips unknown ones. It records in a
 * bit mask which of the three keys it saw. When all three are present it calls the primary
 * constructor; otherwise it calls Kotlin's synthetic default-argument constructor, found by
 * reflection and cached in constructorRef. toJson emits all three names through the same nullable
 * adapters.
 */
package com.npaw.bolina.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class Bolina_TimeoutsJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Bolina.Timeouts>() {
  /**
   * The order here fixes the indexes matched in fromJson: 0 is read_timeout, 1 is udp_timeout and
   * 2 is sdk_read_timeout.
   */
  private val options: JsonReader.Options = JsonReader.Options
      .of("read_timeout", "udp_timeout", "sdk_read_timeout")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "readTimeoutSeconds")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "udpTimeoutMilliseconds")

  @Volatile
  private var constructorRef: Constructor<Bolina.Timeouts>? = null

  override fun toString(): String = "GeneratedJsonAdapter(Bolina.Timeouts)"

  override fun fromJson(reader: JsonReader): Bolina.Timeouts {
    // All bits start set, and each matched key clears its bit, so a bit that stays set marks a
    // parameter whose default should apply. An explicit JSON null still clears the bit, so it
    // overrides the default with null.
    var mask0 = -1
    var readTimeoutSeconds: Int? = null
    var udpTimeoutMilliseconds: Long? = null
    var sdkReadTimeoutMilliseconds: Long? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          readTimeoutSeconds = nullableIntAdapter.fromJson(reader)
          mask0 = mask0 and (-2)
        }
        1 -> {
          udpTimeoutMilliseconds = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and (-3)
        }
        2 -> {
          sdkReadTimeoutMilliseconds = nullableLongAdapter.fromJson(reader)
          mask0 = mask0 and (-5)
        }
      }
    }
    reader.endObject()
    // -8 means bits 0 to 2 were all cleared. For example, if only read_timeout is present, -1 and
    // -2 gives -2, so the reflective path fills the other two fields from their defaults.
    if (mask0 == -8) {
      return Bolina.Timeouts(
        readTimeoutSeconds,
        udpTimeoutMilliseconds,
        sdkReadTimeoutMilliseconds
      )
    } else {
      val localConstructor: Constructor<Bolina.Timeouts>? = this.constructorRef
          ?: Bolina.Timeouts::class.java.getDeclaredConstructor(Int::class.javaObjectType,
              Long::class.javaObjectType, Long::class.javaObjectType, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        this.constructorRef = it
      }
      // The trailing mask0 and null fill the default-mask and marker parameters of the synthetic
      // constructor.
      return localConstructor!!.newInstance(
          readTimeoutSeconds,
          udpTimeoutMilliseconds,
          sdkReadTimeoutMilliseconds,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: Bolina.Timeouts?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("read_timeout")
    nullableIntAdapter.toJson(writer, value_.readTimeoutSeconds)
    writer.name("udp_timeout")
    nullableLongAdapter.toJson(writer, value_.udpTimeoutMilliseconds)
    writer.name("sdk_read_timeout")
    nullableLongAdapter.toJson(writer, value_.sdkReadTimeoutMilliseconds)
    writer.endObject()
  }
}

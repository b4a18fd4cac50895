/*
 * Converts LatencyProbe values to and from JSON objects with three millisecond fields, using one
 * shared Long adapter for all of them. While reading, fromJson records in a bit mask which fields
 * appeared. If all three are present it calls the constructor directly; otherwise it passes the
 * mask to the reflective defaults constructor so absent fields take their defaults. toJson always
 * writes all three fields.
 */
package com.npaw.balancer.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

internal class LatencyProbeJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<LatencyProbe>() {
  /**
   * selectName returns positions in this list, so cases 0, 1 and 2 below depend on this order; any
   * other key yields -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("callTimeoutMilliseconds",
      "timeBetweenCallsMilliseconds", "timeBetweenBurstsMilliseconds")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "callTimeoutMilliseconds")

  /**
   * This is looked up only on the first read that lacks a field, then reused; volatile so a value
   * stored by one thread is visible to others.
   */
  @Volatile
  private var constructorRef: Constructor<LatencyProbe>? = null

  override fun fromJson(reader: JsonReader): LatencyProbe {
    var callTimeoutMilliseconds: Long? = 0L
    var timeBetweenCallsMilliseconds: Long? = 0L
    var timeBetweenBurstsMilliseconds: Long? = 0L
    // All bits start set and reading field n clears bit n, so a bit still set means that field was
    // absent.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit JSON null throws rather than falling back to the default.
          callTimeoutMilliseconds = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("callTimeoutMilliseconds",
              "callTimeoutMilliseconds", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          timeBetweenCallsMilliseconds = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timeBetweenCallsMilliseconds",
              "timeBetweenCallsMilliseconds", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          timeBetweenBurstsMilliseconds = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("timeBetweenBurstsMilliseconds",
              "timeBetweenBurstsMilliseconds", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
      }
    }
    reader.endObject()
    // Reading all three fields clears bits 0 to 2, leaving 0xfffffff8. A body with only
    // callTimeoutMilliseconds leaves 0xfffffffe and takes the reflective path.
    if (mask0 == 0xfffffff8.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return LatencyProbe(
          callTimeoutMilliseconds = callTimeoutMilliseconds!!,
          timeBetweenCallsMilliseconds = timeBetweenCallsMilliseconds!!,
          timeBetweenBurstsMilliseconds = timeBetweenBurstsMilliseconds!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor (cached for performance)
      @Suppress("UNCHECKED_CAST")
      val localConstructorRef = this.constructorRef ?:
          LatencyProbe::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType, Long::class.javaPrimitiveType, Long::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The mask tells the constructor which of the 0L placeholders to replace with defaults; the
      // trailing null fills the marker parameter.
      return localConstructorRef.newInstance(
          callTimeoutMilliseconds,
          timeBetweenCallsMilliseconds,
          timeBetweenBurstsMilliseconds,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: LatencyProbe?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("callTimeoutMilliseconds")
    longAdapter.toJson(writer, value_.callTimeoutMilliseconds)
    writer.name("timeBetweenCallsMilliseconds")
    longAdapter.toJson(writer, value_.timeBetweenCallsMilliseconds)
    writer.name("timeBetweenBurstsMilliseconds")
    longAdapter.toJson(writer, value_.timeBetweenBurstsMilliseconds)
    writer.endObject()
  }

  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("LatencyProbe").append(')') }
}

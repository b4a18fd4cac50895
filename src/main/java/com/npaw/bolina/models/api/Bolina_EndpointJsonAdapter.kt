/*
 * Converts an Endpoint, a nullable domain string plus a list of endpoint strings, to and from
 * JSON. fromJson tracks in a bit mask whether endpoints was read. If it was, the constructor is
 * called directly; otherwise a constructor found by reflection is called with the mask, so Kotlin
 * fills in the missing value. That reflective constructor is looked up once and cached in a
 * volatile field. toJson always writes both keys.
 */
package com.npaw.bolina.models.api

import com.npaw.bolina.models.api.Bolina.Endpoint
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

public class Bolina_EndpointJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Endpoint>() {
  private val options: JsonReader.Options = JsonReader.Options.of("domain", "endpoints")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "domain")

  /**
   * This list adapter is non-nullable, so a JSON null for endpoints is turned into an error below
   * rather than stored.
   */
  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "endpoints")

  public override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("Bolina.Endpoint").append(')') }

  /**
   * Caches the constructor that takes the default-argument mask; it is volatile so that a lookup
   * done on one thread is visible to the others.
   */
  @Volatile
  private var constructorRef: Constructor<Endpoint>? = null

  public override fun fromJson(reader: JsonReader): Endpoint {
    var domain: String? = null
    var endpoints: List<String>? = null
    // All bits start set, which means no argument has been supplied; a bit is cleared once its
    // value has been read.
    var mask0: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> domain = nullableStringAdapter.fromJson(reader)
        1 -> {
          endpoints = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("endpoints",
              "endpoints", reader)
          // Clears bit 1, the position of the endpoints parameter, so -1 becomes 0xfffffffd.
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Only the endpoints branch changes the mask, so this test holds exactly when endpoints was
    // read. In that case endpoints!! is non-null, because a null read throws before the mask
    // changes.
    return if (mask0 == 0xfffffffd.toInt()) {
      Endpoint(
          domain = domain,
          endpoints = endpoints!!
      )
    } else {
      // When endpoints is absent, the mask stays -1 and endpoints is passed as null. The
      // constructor then uses the declared default for each parameter whose bit is set, and the
      // trailing null fills the marker parameter.
      val localConstructor: Constructor<Endpoint> = this.constructorRef ?:
          Endpoint::class.java.getDeclaredConstructor(String::class.java,
          List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this.constructorRef = it }
      localConstructor.newInstance(
          domain,
          endpoints,
          mask0,
          null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: Endpoint?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("domain")
    nullableStringAdapter.toJson(writer, value_.domain)
    writer.name("endpoints")
    listOfStringAdapter.toJson(writer, value_.endpoints)
    writer.endObject()
  }
}

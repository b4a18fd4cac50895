/*
 * Converts Debug to and from a JSON object with the keys certs and allow_self_signed, and reads
 * both through one nullable Boolean adapter. fromJson skips unknown keys and clears one mask bit
 * for each key it finds. With both keys present it calls the primary constructor; otherwise it
 * uses the reflective default-argument constructor, so missing keys take Debug's null defaults.
 * toJson always emits both names, even when the values are null.
 */
package com.npaw.bolina.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DebugJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Debug>() {
  private val options: JsonReader.Options = JsonReader.Options.of("certs", "allow_self_signed")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "certificatesEnabled")

  @Volatile
  private var constructorRef: Constructor<Debug>? = null

  override fun toString(): String = "GeneratedJsonAdapter(Debug)"

  override fun fromJson(reader: JsonReader): Debug {
    // Bit 0 tracks certs and bit 1 tracks allow_self_signed, and -4 after parsing means both bits
    // were cleared. For example, if only allow_self_signed is present, -1 and -3 leaves -3, which
    // takes the reflective path.
    var mask0 = -1
    var certificatesEnabled: Boolean? = null
    var selfSignedCertificatesAllowed: Boolean? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          certificatesEnabled = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and (-2)
        }
        1 -> {
          selfSignedCertificatesAllowed = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and (-3)
        }
      }
    }
    reader.endObject()
    if (mask0 == -4) {
      return Debug(
        certificatesEnabled,
        selfSignedCertificatesAllowed
      )
    } else {
      // The constructor is cached after the first lookup so later partial objects skip reflection.
      // Its trailing Int and marker parameters receive mask0 and null.
      val localConstructor: Constructor<Debug>? = this.constructorRef ?: Debug::class.java.getDeclaredConstructor(
          Boolean::class.javaObjectType, Boolean::class.javaObjectType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor!!.newInstance(
          certificatesEnabled,
          selfSignedCertificatesAllowed,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: Debug?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("certs")
    nullableBooleanAdapter.toJson(writer, value_.certificatesEnabled)
    writer.name("allow_self_signed")
    nullableBooleanAdapter.toJson(writer, value_.selfSignedCertificatesAllowed)
    writer.endObject()
  }
}

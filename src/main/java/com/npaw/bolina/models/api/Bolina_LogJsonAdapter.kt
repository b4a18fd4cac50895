/*
 * Converts a Log, which holds a logger level and a monitor level of type Log.Level, to and from
 * the JSON keys logger_level and monitor_level. fromJson records in a mask which of the two keys
 * appeared. When both did, it calls the constructor directly; otherwise it calls a cached
 * reflective constructor that lets Kotlin substitute defaults for the absent ones. toJson writes
 * both keys through one nullable enum adapter.
 */
package com.npaw.bolina.models.api

import com.npaw.bolina.models.api.Bolina.Log
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

public class Bolina_LogJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Log>() {
  private val options: JsonReader.Options = JsonReader.Options.of("logger_level", "monitor_level")

  /**
   * How a level is spelled in JSON is decided by the adapter Moshi returns for Log.Level, not by
   * this class.
   */
  private val nullableLevelAdapter: JsonAdapter<Log.Level?> = moshi.adapter(Log.Level::class.java,
      emptySet(), "level")

  public override fun toString(): String = buildString(32) { append("GeneratedJsonAdapter(").append("Bolina.Log").append(')') }

  @Volatile
  private var constructorRef: Constructor<Log>? = null

  public override fun fromJson(reader: JsonReader): Log {
    var level: Log.Level? = null
    var monitorLevel: Log.Level? = null
    var mask0: Int = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          level = nullableLevelAdapter.fromJson(reader)
          // Bit 0 is cleared even when the value read is JSON null, so an explicit null is passed
          // through as null rather than replaced by the default.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          monitorLevel = nullableLevelAdapter.fromJson(reader)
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
    // 0xfffffffc has bits 0 and 1 both cleared, which happens only when both keys were present.
    // For example, logger_level alone leaves 0xfffffffe and takes the reflective path.
    return if (mask0 == 0xfffffffc.toInt()) {
      Log(
          level = level,
          monitorLevel = monitorLevel
      )
    } else {
      // The constructor is looked up on first need and stored in constructorRef; concurrent first
      // calls may each do the lookup, and each finds the same constructor.
      val localConstructor: Constructor<Log> = this.constructorRef ?: Log::class.java.getDeclaredConstructor(Log.Level::class.java,
          Log.Level::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this.constructorRef = it }
      // mask0 tells the constructor which arguments to replace with their declared defaults, and
      // the final null is the marker argument.
      localConstructor.newInstance(
          level,
          monitorLevel,
          mask0,
          null
      )
    }
  }

  /**
   * Both keys are written even when a level is null.
   */
  public override fun toJson(writer: JsonWriter, value_: Log?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("logger_level")
    nullableLevelAdapter.toJson(writer, value_.level)
    writer.name("monitor_level")
    nullableLevelAdapter.toJson(writer, value_.monitorLevel)
    writer.endObject()
  }
}

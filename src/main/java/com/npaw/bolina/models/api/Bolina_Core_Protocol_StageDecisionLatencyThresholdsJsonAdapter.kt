/*
 * Converts a StageDecisionLatencyThresholds between JSON and Kotlin, where each of its four
 * properties is a list of lists of doubles, such as [[10.0, 20.0], [30.0]]. A single adapter for
 * the nested List type, built once from Moshi, reads and writes every field, so nested arrays are
 * handled by that adapter rather than walked here. fromJson collects the four values by key and
 * constructs the object at the end. toJson writes the four keys in the same order as the options
 * table.
 */
package com.npaw.bolina.models.api

import com.npaw.bolina.models.api.Bolina.Core.Protocol.StageDecisionLatencyThresholds
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

public class Bolina_Core_Protocol_StageDecisionLatencyThresholdsJsonAdapter(
  moshi: Moshi
) : JsonAdapter<StageDecisionLatencyThresholds>() {
  private val options: JsonReader.Options = JsonReader.Options.of("new_slow_start",
      "congestion_avoidance", "arq", "arq_cut")

  /**
   * The type is built with Types.newParameterizedType so that Moshi can resolve the nested element
   * types, which a plain class literal would not carry.
   */
  private val nullableListOfListOfDoubleAdapter: JsonAdapter<List<List<Double>>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Types.newParameterizedType(List::class.java, Double::class.javaObjectType)), emptySet(),
      "newSlowStart")

  /**
   * The capacity 73 is a 21-character prefix plus a 51-character type name plus one parenthesis.
   */
  public override fun toString(): String = buildString(73) {
      append("GeneratedJsonAdapter(").append("Bolina.Core.Protocol.StageDecisionLatencyThresholds").append(')') }

  public override fun fromJson(reader: JsonReader): StageDecisionLatencyThresholds {
    var newSlowStart: List<List<Double>>? = null
    var congestionAvoidance: List<List<Double>>? = null
    var arq: List<List<Double>>? = null
    var arqCut: List<List<Double>>? = null

    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An empty JSON array gives an empty list, while an absent key or a null gives null, so
        // callers can tell the two apart.
        0 -> newSlowStart = nullableListOfListOfDoubleAdapter.fromJson(reader)
        1 -> congestionAvoidance = nullableListOfListOfDoubleAdapter.fromJson(reader)
        2 -> arq = nullableListOfListOfDoubleAdapter.fromJson(reader)
        3 -> arqCut = nullableListOfListOfDoubleAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return StageDecisionLatencyThresholds(
        newSlowStart = newSlowStart,
        congestionAvoidance = congestionAvoidance,
        arq = arq,
        arqCut = arqCut
    )
  }

  /**
   * The shared adapter writes each list as nested JSON arrays, and a null property is passed to it
   * as null.
   */
  public override fun toJson(writer: JsonWriter, value_: StageDecisionLatencyThresholds?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("new_slow_start")
    nullableListOfListOfDoubleAdapter.toJson(writer, value_.newSlowStart)
    writer.name("congestion_avoidance")
    nullableListOfListOfDoubleAdapter.toJson(writer, value_.congestionAvoidance)
    writer.name("arq")
    nullableListOfListOfDoubleAdapter.toJson(writer, value_.arq)
    writer.name("arq_cut")
    nullableListOfListOfDoubleAdapter.toJson(writer, value_.arqCut)
    writer.endObject()
  }
}

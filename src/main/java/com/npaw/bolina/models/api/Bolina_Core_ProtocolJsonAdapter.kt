/*
 * Converts `Bolina.Core.Protocol` objects to and from a JSON object with fifteen optional
 * snake_case keys. `fromJson` reads each recognised key into a nullable local, skips every other
 * key, and passes all fifteen locals to the constructor. `toJson` writes the same fifteen keys in
 * one fixed order. Integer fields share a single boxed-Int adapter. The PLR thresholds use a
 * `List<Double>` adapter. Each nested object is delegated to an adapter fetched from the same
 * `Moshi` instance when this adapter is built, and none of these fields change afterwards.
 */
package com.npaw.bolina.models.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * Moshi JSON adapter for [Bolina.Core.Protocol].
 *
 * Maps the properties of [Bolina.Core.Protocol] to and from their snake_case JSON field names.
 */
class Bolina_Core_ProtocolJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<Bolina.Core.Protocol>() {
  /**
   * The position of each name here is the index that `selectName` returns, so the `when` branches
   * in `fromJson` depend on this order. For example, "arq" is tenth and maps to branch 10.
   * Inserting a name in the middle would shift every later branch.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
      "default_rto",
      "initial_tokens",
      "min_tokens",
      "max_tokens",
      "slow_start_inc",
      "new_slow_start_inc",
      "congestion_avoidance_inc",
      "stage_decision_latency",
      "stage_decision_plr",
      "plr_blocks",
      "arq",
      "fec",
      "pacing",
      "decrease",
      "app_limit",
  )

  /**
   * The adapter is requested for `java.lang.Integer` rather than primitive int, so a JSON null
   * yields null instead of failing. This one instance serves all ten Int properties, even though
   * its field-name argument names only the first of them.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "defaultRTOMilliseconds")

  private val nullableStageDecisionLatencyThresholdsAdapter:
      JsonAdapter<Bolina.Core.Protocol.StageDecisionLatencyThresholds?> =
      moshi.adapter(Bolina.Core.Protocol.StageDecisionLatencyThresholds::class.java, emptySet(),
      "stageDecisionLatencyThresholds")

  /**
   * The parameterized `List<Double>` type is built by hand with `Types`, because a Kotlin class
   * literal cannot carry its element type.
   */
  private val nullableListOfDoubleAdapter: JsonAdapter<List<Double>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      Double::class.javaObjectType), emptySet(), "stageDecisionPLRThresholds")

  private val nullableARQAdapter: JsonAdapter<Bolina.Core.Protocol.ARQ?> =
      moshi.adapter(Bolina.Core.Protocol.ARQ::class.java, emptySet(), "arq")

  private val nullablePacingAdapter: JsonAdapter<Bolina.Core.Protocol.Pacing?> =
      moshi.adapter(Bolina.Core.Protocol.Pacing::class.java, emptySet(), "pacing")

  private val nullableDecreaseAdapter: JsonAdapter<Bolina.Core.Protocol.Decrease?> =
      moshi.adapter(Bolina.Core.Protocol.Decrease::class.java, emptySet(), "decrease")

  private val nullableAppLimitAdapter: JsonAdapter<Bolina.Core.Protocol.AppLimit?> =
      moshi.adapter(Bolina.Core.Protocol.AppLimit::class.java, emptySet(), "appLimit")

  /**
   * The capacity hint equals the exact output length: 21 characters for "GeneratedJsonAdapter(",
   * 20 for the type name and 1 for ")" make 42.
   */
  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("Bolina.Core.Protocol").append(')')
  }

  /**
   * Every local starts as null and is only assigned when its key appears. A payload of {}
   * therefore builds a `Protocol` whose properties are all null.
   */
  override fun fromJson(reader: JsonReader): Bolina.Core.Protocol {
    var defaultRTOMilliseconds: Int? = null
    var initialTokens: Int? = null
    var minimumTokens: Int? = null
    var maximumTokens: Int? = null
    var slowStartTokenIncrement: Int? = null
    var newSlowStartTokenIncrement: Int? = null
    var congestionAvoidanceTokenIncrement: Int? = null
    var stageDecisionLatencyThresholds: Bolina.Core.Protocol.StageDecisionLatencyThresholds? = null
    var stageDecisionPLRThresholds: List<Double>? = null
    var plrBlocks: Int? = null
    var arq: Bolina.Core.Protocol.ARQ? = null
    var fecPercentage: Int? = null
    var pacing: Bolina.Core.Protocol.Pacing? = null
    var decrease: Bolina.Core.Protocol.Decrease? = null
    var appLimit: Bolina.Core.Protocol.AppLimit? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // `selectName` returns the key's index in `options`, or -1 for a name not in the list. When
      // a key repeats, each later value overwrites the earlier one.
      when (reader.selectName(options)) {
        0 -> {
          defaultRTOMilliseconds = nullableIntAdapter.fromJson(reader)
        }
        1 -> {
          initialTokens = nullableIntAdapter.fromJson(reader)
        }
        2 -> {
          minimumTokens = nullableIntAdapter.fromJson(reader)
        }
        3 -> {
          maximumTokens = nullableIntAdapter.fromJson(reader)
        }
        4 -> {
          slowStartTokenIncrement = nullableIntAdapter.fromJson(reader)
        }
        5 -> {
          newSlowStartTokenIncrement = nullableIntAdapter.fromJson(reader)
        }
        6 -> {
          congestionAvoidanceTokenIncrement = nullableIntAdapter.fromJson(reader)
        }
        7 -> {
          stageDecisionLatencyThresholds =
              nullableStageDecisionLatencyThresholdsAdapter.fromJson(reader)
        }
        8 -> {
          stageDecisionPLRThresholds = nullableListOfDoubleAdapter.fromJson(reader)
        }
        9 -> {
          plrBlocks = nullableIntAdapter.fromJson(reader)
        }
        10 -> {
          arq = nullableARQAdapter.fromJson(reader)
        }
        11 -> {
          fecPercentage = nullableIntAdapter.fromJson(reader)
        }
        12 -> {
          pacing = nullablePacingAdapter.fromJson(reader)
        }
        13 -> {
          decrease = nullableDecreaseAdapter.fromJson(reader)
        }
        14 -> {
          appLimit = nullableAppLimitAdapter.fromJson(reader)
        }
        else -> {
          // An unknown key has not been consumed by `selectName`, so both its name and its whole
          // value must be skipped, including nested objects. Otherwise the next `hasNext` call
          // would land mid-entry.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Named arguments tie each local to its constructor parameter, so the order of the locals does
    // not matter here.
    return Bolina.Core.Protocol(
        defaultRTOMilliseconds = defaultRTOMilliseconds,
        initialTokens = initialTokens,
        minimumTokens = minimumTokens,
        maximumTokens = maximumTokens,
        slowStartTokenIncrement = slowStartTokenIncrement,
        newSlowStartTokenIncrement = newSlowStartTokenIncrement,
        congestionAvoidanceTokenIncrement = congestionAvoidanceTokenIncrement,
        stageDecisionLatencyThresholds = stageDecisionLatencyThresholds,
        stageDecisionPLRThresholds = stageDecisionPLRThresholds,
        plrBlocks = plrBlocks,
        arq = arq,
        fecPercentage = fecPercentage,
        pacing = pacing,
        decrease = decrease,
        appLimit = appLimit
    )
  }

  /**
   * This adapter rejects a null top-level value outright. Callers that may pass null must wrap it
   * with `nullSafe()`, as the message says.
   */
  override fun toJson(writer: JsonWriter, value_: Bolina.Core.Protocol?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are emitted in the same order as `options`. Whether a null property's key is written at
    // all depends on the writer's `serializeNulls` setting.
    writer.beginObject()
    writer.name("default_rto")
    nullableIntAdapter.toJson(writer, value_.defaultRTOMilliseconds)
    writer.name("initial_tokens")
    nullableIntAdapter.toJson(writer, value_.initialTokens)
    writer.name("min_tokens")
    nullableIntAdapter.toJson(writer, value_.minimumTokens)
    writer.name("max_tokens")
    nullableIntAdapter.toJson(writer, value_.maximumTokens)
    writer.name("slow_start_inc")
    nullableIntAdapter.toJson(writer, value_.slowStartTokenIncrement)
    writer.name("new_slow_start_inc")
    nullableIntAdapter.toJson(writer, value_.newSlowStartTokenIncrement)
    writer.name("congestion_avoidance_inc")
    nullableIntAdapter.toJson(writer, value_.congestionAvoidanceTokenIncrement)
    writer.name("stage_decision_latency")
    nullableStageDecisionLatencyThresholdsAdapter.toJson(writer,
        value_.stageDecisionLatencyThresholds)
    writer.name("stage_decision_plr")
    nullableListOfDoubleAdapter.toJson(writer, value_.stageDecisionPLRThresholds)
    writer.name("plr_blocks")
    nullableIntAdapter.toJson(writer, value_.plrBlocks)
    writer.name("arq")
    nullableARQAdapter.toJson(writer, value_.arq)
    writer.name("fec")
    nullableIntAdapter.toJson(writer, value_.fecPercentage)
    writer.name("pacing")
    nullablePacingAdapter.toJson(writer, value_.pacing)
    writer.name("decrease")
    nullableDecreaseAdapter.toJson(writer, value_.decrease)
    writer.name("app_limit")
    nullableAppLimitAdapter.toJson(writer, value_.appLimit)
    writer.endObject()
  }
}

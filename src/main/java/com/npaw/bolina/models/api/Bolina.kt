/*
 * Models a configuration document read from JSON with Moshi. Each nested data class mirrors one
 * nested JSON object, and @Json annotations map the document's snake_case keys onto Kotlin
 * property names. Every property is either nullable or has a default, so a document that leaves
 * out whole sections or single keys still parses, and readers must handle null for anything
 * absent. The property names carry time units that the JSON keys themselves do not.
 */
package com.npaw.bolina.models.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * Root of the document. Only endpoint lacks a default, but since it is nullable a missing
 * "endpoint" key still yields null rather than a parse error.
 */
@JsonClass(generateAdapter = true)
data class Bolina (
    val endpoint: Endpoint?,
    val timeouts: Timeouts? = null,
    val log: Log? = null,
    val dns: DNS? = null,
    val core: Core? = null,
) {
    /**
     * When the "endpoints" key is absent, the default empty list is used, so callers can iterate
     * it without a null check.
     */
    @JsonClass(generateAdapter = true)
    data class Endpoint(
        val domain: String?,
        val endpoints: List<String> = listOf()
    )

    /**
     * All three fields are timeouts in different units: read_timeout is taken as seconds while the
     * other two are milliseconds, so a JSON value of 5 means 5 seconds for the first field but 5
     * milliseconds for the others.
     */
    @JsonClass(generateAdapter = true)
    data class Timeouts(
        @Json(name = "read_timeout")
        val readTimeoutSeconds: Int? = null,
        @Json(name = "udp_timeout")
        val udpTimeoutMilliseconds: Long? = null,
        @Json(name = "sdk_read_timeout")
        val sdkReadTimeoutMilliseconds: Long? = null
    )

    /**
     * Both the logger and the monitor share one Level scale.
     */
    @JsonClass(generateAdapter = true)
    data class Log(
        @Json(name = "logger_level")
        val level: Level? = null,
        @Json(name = "monitor_level")
        val monitorLevel: Level? = null
    ) {
        @JsonClass(generateAdapter = false)
        enum class Level {
            @Json(name = "no_logs") NO_LOGS,
            @Json(name = "critical") CRITICAL,
            @Json(name = "info") INFO,
            @Json(name = "debug") DEBUG,
            @Json(name = "trace") TRACE,
        }
    }

    /**
     * Holds the external_dns setting as an unparsed string.
     */
    @JsonClass(generateAdapter = true)
    data class DNS(
        @Json(name = "external_dns")
        val externalDNS: String?
    )

    /**
     * keepAliveMilliseconds is in milliseconds while cacheTimeToLiveSeconds is in seconds, so the
     * two values cannot be compared directly.
     */
    @JsonClass(generateAdapter = true)
    data class Core(
        @Json(name = "cache_folder")
        val cacheFolder: String? = null,
        @Json(name = "certs_folder")
        val certsFolder: String? = null,
        @Json(name = "monitor_connection")
        val monitorConnection: Boolean? = null,
        @Json(name = "max_events")
        val maxEvents: Int? = null,
        @Json(name = "keep_alive")
        val keepAliveMilliseconds: Long? = null,
        @Json(name = "max_unacked_packets")
        val maximumUnacknowledgedPackets: Int? = null,
        @Json(name = "cache_ttl")
        val cacheTimeToLiveSeconds: Int? = null,
        val protocol: Protocol? = null
    ) {
        /**
         * Groups the protocol tuning values. None of its parameters has a default, but all are
         * nullable, so each key missing from "protocol" becomes null.
         */
        @JsonClass(generateAdapter = true)
        data class Protocol(
            @Json(name = "default_rto")
            val defaultRTOMilliseconds: Int?,
            @Json(name = "initial_tokens")
            val initialTokens: Int?,
            @Json(name = "min_tokens")
            val minimumTokens: Int?,
            @Json(name = "max_tokens")
            val maximumTokens: Int?,
            @Json(name = "slow_start_inc")
            val slowStartTokenIncrement: Int?,
            @Json(name = "new_slow_start_inc")
            val newSlowStartTokenIncrement: Int?,
            @Json(name = "congestion_avoidance_inc")
            val congestionAvoidanceTokenIncrement: Int?,
            @Json(name = "stage_decision_latency")
            val stageDecisionLatencyThresholds: StageDecisionLatencyThresholds?,
            @Json(name = "stage_decision_plr")
            val stageDecisionPLRThresholds: List<Double>?,
            @Json(name = "plr_blocks")
            val plrBlocks: Int?,
            val arq: ARQ?,
            @Json(name = "fec")
            val fecPercentage: Int?,
            val pacing: Pacing?,
            val decrease: Decrease?,
            @Json(name = "app_limit")
            val appLimit: AppLimit?
        ) {

            /**
             * Each field is a JSON array of number arrays, for example [[1.0, 2.0], [3.0]], and
             * the inner lists may differ in length.
             */
            @JsonClass(generateAdapter = true)
            data class StageDecisionLatencyThresholds(
                @Json(name = "new_slow_start")
                val newSlowStart: List<List<Double>>?,
                @Json(name = "congestion_avoidance")
                val congestionAvoidance: List<List<Double>>?,
                val arq: List<List<Double>>?,
                @Json(name = "arq_cut")
                val arqCut: List<List<Double>>?,
            )

            /**
             * Holds the lossy_block_percentage and first_allowed_block settings, both read as
             * integers.
             */
            @JsonClass(generateAdapter = true)
            data class ARQ(
                @Json(name = "lossy_block_percentage")
                val lossyBlockPercentage: Int?,
                @Json(name = "first_allowed_block")
                val firstAllowedBlockNumber: Int?
            )

            /**
             * Groups four pacing limits, all read as integers.
             */
            @JsonClass(generateAdapter = true)
            data class Pacing(
                val time: Int?,
                @Json(name = "max_packets")
                val maxPackets: Int?,
                @Json(name = "app_limit_max_packets")
                val maxPacketsDuringAppLimit: Int?,
                @Json(name = "coded_max_packets")
                val maxCodedPackets: Int?
            )

            /**
             * This Decrease is the protocol-level one, and it has four fields.
             */
            @JsonClass(generateAdapter = true)
            data class Decrease(
                @Json(name = "latency_threshold")
                val latencyThreshold: Double?,
                @Json(name = "plr_threshold")
                val plrThreshold: Double?,
                val alpha: Double?,
                val beta: Double?
            )

            /**
             * Inside this class, the decrease property resolves to the nested AppLimit.Decrease,
             * not the protocol-level Decrease.
             */
            @JsonClass(generateAdapter = true)
            data class AppLimit(
                @Json(name = "detection_factor")
                val detectionFactor: Double?,
                @Json(name = "extra_used_tokens")
                val extraUsedTokens: Int?,
                @Json(name = "min_tokens")
                val minTokens: Int?,
                @Json(name = "latency_threshold")
                val latencyThreshold: Double?,
                @Json(name = "plr_threshold")
                val plrThreshold: Double?,
                val decrease: Decrease?
            ) {
                // Holds only the two thresholds and has no alpha or beta, so JSON written for the
                // four-field Decrease loses those two values here.
                @JsonClass(generateAdapter = true)
                data class Decrease(
                    @Json(name = "latency_threshold")
                    val latencyThreshold: Double?,
                    @Json(name = "plr_threshold")
                    val plrThreshold: Double?
                )
            }
        }
    }
}

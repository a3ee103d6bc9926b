/*
 * Holds per-model BLE scale settings as immutable values and selects one from a stored id string.
 * Each profile carries its init command strings, poll timing and optional timeout and recovery
 * limits. The two shared instances live in the companion, and resolve returns them by id.
 */
package app.melvavik.feedtracer.scale

import kotlin.math.max

/**
 * BLE profiles for the CattlerLink 405/907 family.
 *
 * They differ in initialization commands, poll cadence and timeout handling.
 */
data class CattlerDigiBleProfile(
    val id: String,
    val label: String,
    val expectedName: String,
    val initializationCommands: List<String>,
    val pollAfterResponse: Boolean,
    val pollIntervalMs: Long,
    val responsePollDelayMs: Long,
    val responseTimeoutMs: Long?,
    val recoverAfterUnansweredPolls: Int?
) {

    /**
     * Waits out the rest of the poll interval but never less than responsePollDelayMs. For the 907
     * profile, 100 ms elapsed gives max(20, 235) = 235, 400 ms gives 20, and a negative elapsed
     * counts as 0, giving 335.
     */
    fun nextPollDelayAfterResponse(elapsedSincePollMs: Long): Long {
        return max(responsePollDelayMs, pollIntervalMs - max(0L, elapsedSincePollMs))
    }

    companion object {
        /**
         * resolve treats this id as an alias of the 405 profile, so it has no profile of its own.
         */
        const val LEGACY_405_ID = "cattler_digi"
        const val CATTLER_405_GENERALE_ID = "CATTLER_405_GENERALE"
        const val CATTLER_907_DIGISTAR_ID = "CATTLER_907_DIGISTAR"

        val cattler405Generale = CattlerDigiBleProfile(
            id = CATTLER_405_GENERALE_ID,
            label = "CattlerLink 405 / Generale",
            expectedName = "CattlerLink 405",
            initializationCommands = listOf("M2010\n", "A9600\n", "Z6\n"),
            pollAfterResponse = false,
            pollIntervalMs = 350L,
            responsePollDelayMs = 0L,
            responseTimeoutMs = null,
            recoverAfterUnansweredPolls = null
        )

        /**
         * Unlike the 405 profile, this one sets a response timeout and an unanswered-poll limit.
         * It also polls again after each response.
         */
        val cattler907Digistar = CattlerDigiBleProfile(
            id = CATTLER_907_DIGISTAR_ID,
            label = "CattlerLink 907 / Digi-Star",
            expectedName = "CattlerLink 907",
            initializationCommands = listOf("M8010\n", "A9600\n", "Z36\n"),
            pollAfterResponse = true,
            pollIntervalMs = 335L,
            responsePollDelayMs = 20L,
            responseTimeoutMs = 1000L,
            recoverAfterUnansweredPolls = 3
        )

        /**
         * Returns null for any unrecognised id, including differently cased versions of the known
         * ones.
         */
        fun resolve(id: String): CattlerDigiBleProfile? = when (id) {
            LEGACY_405_ID, CATTLER_405_GENERALE_ID -> cattler405Generale
            CATTLER_907_DIGISTAR_ID -> cattler907Digistar
            else -> null
        }
    }
}

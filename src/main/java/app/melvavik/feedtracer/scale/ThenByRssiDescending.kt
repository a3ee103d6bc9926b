/*
 * Defers to the previous comparator and compares RSSI with swapped arguments only on a tie. For
 * example, a at -50 against b at -70 gives a negative result, so -50 comes first.
 */
package app.melvavik.feedtracer.scale

import kotlin.comparisons.compareValues

// Stronger signal first; a missing RSSI sorts last.
class ThenByRssiDescending(
    private val previous: Comparator<Map<String, Any?>>,
) : Comparator<Map<String, Any?>> {
    override fun compare(a: Map<String, Any?>, b: Map<String, Any?>): Int {
        val previousResult = previous.compare(a, b)
        if (previousResult != 0) return previousResult
        return compareValues(b["rssi"] as? Int ?: Int.MIN_VALUE, a["rssi"] as? Int ?: Int.MIN_VALUE)
    }
}

/*
 * Chains onto a previous comparator and, only when it reports a tie, orders by the address string
 * ascending.
 */
package app.melvavik.feedtracer.scale

import kotlin.comparisons.compareValues

class ThenByAddress(
    private val previous: Comparator<Map<String, Any?>>,
) : Comparator<Map<String, Any?>> {
    override fun compare(a: Map<String, Any?>, b: Map<String, Any?>): Int {
        val previousResult = previous.compare(a, b)
        if (previousResult != 0) return previousResult
        return compareValues(a["address"] as String, b["address"] as String)
    }
}

/*
 * Breaks ties left by the previous comparator with a case-sensitive natural comparison of the name
 * strings.
 */
package app.melvavik.feedtracer.scale

import kotlin.comparisons.compareValues

class ThenByName(
    private val previous: Comparator<Map<String, Any?>>,
) : Comparator<Map<String, Any?>> {
    override fun compare(a: Map<String, Any?>, b: Map<String, Any?>): Int {
        val previousResult = previous.compare(a, b)
        if (previousResult != 0) return previousResult
        return compareValues(a["name"] as String, b["name"] as String)
    }
}

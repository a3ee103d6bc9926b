/*
 * Passes the flags in swapped order, so a map flagged true sorts before one that is false or lacks
 * the key.
 */
package app.melvavik.feedtracer.scale

import kotlin.comparisons.compareValues

// Native DigiStar devices come first.
class SortDevicesByNativeDigiStar : Comparator<Map<String, Any?>> {
    override fun compare(a: Map<String, Any?>, b: Map<String, Any?>) = compareValues(
        b["nativeDigiStar"] == true,
        a["nativeDigiStar"] == true,
    )
}

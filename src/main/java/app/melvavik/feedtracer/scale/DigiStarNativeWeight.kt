/*
 * Holds a weight as a parsed number together with its display text.
 */
package app.melvavik.feedtracer.scale

data class DigiStarNativeWeight(val value: Double, val display: String)

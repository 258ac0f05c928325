package com.privelor.aavam.match

/**
 * The score fields are positional, in the order bigFive, attachment, gottman. The sample data uses
 * this order.
 */
data class Pillars(
    val bigFive: Int,
    val attachment: Int,
    val gottman: Int,
) {
    /** Labelled rows for the three pillar scores, in a fixed order. */
    fun asRows(): List<Pair<String, Int>> = listOf(
        "Personality" to bigFive,
        "Closeness and space" to attachment,
        "How you handle conflict" to gottman,
    )
}

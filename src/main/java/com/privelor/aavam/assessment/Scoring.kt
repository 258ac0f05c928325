/*
 * Validates assessment responses and reduces them to a trait vector. Each metric's weights are
 * averaged, the Big Five and Gottman means are rescaled to 0..1, and attachment keeps its raw 1..5
 * mean.
 */
package com.privelor.aavam.assessment

object Scoring {

    private val BIG_FIVE = mapOf(
        "openness" to "openness",
        "conscientiousness" to "conscientiousness",
        "extraversion" to "extraversion",
        "agreeableness" to "agreeableness",
        "emotional_stability" to "emotionalStability",
    )
    private val GOTTMAN = mapOf(
        "bid_response" to "bidResponse",
        "non_defensiveness" to "nonDefensiveness",
        "self_soothing" to "selfSoothing",
    )
    private const val ATTACHMENT = "attachment"

    // Maps a 1..5 Likert mean onto 0..1.
    fun normalize(likert: Double): Double = (likert - 1) / 4.0

    fun computeTraitVector(responses: List<Response>): TraitVector {
        // Empty input is rejected before any grouping.
        require(responses.isNotEmpty()) { "No responses" }

        for (r in responses) {
            require(r.metric in BIG_FIVE || r.metric in GOTTMAN || r.metric == ATTACHMENT) {
                "Unknown metric: ${r.metric}"
            }
            // Any failed require throws IllegalArgumentException with the message shown.
            require(r.weight in 1..5) {
                "Weight out of range for ${r.metric}: ${r.weight}"
            }
        }

        // Every metric must have at least one response.
        val byMetric = responses.groupBy(Response::metric)
        // Set difference of the expected ids and the answered ones; for example, a missing
        // self_soothing response leaves [self_soothing] and aborts.
        val missing = BIG_FIVE.keys + GOTTMAN.keys + ATTACHMENT - byMetric.keys
        require(missing.isEmpty()) { "Incomplete assessment, missing: ${missing.joinToString()}" }

        // For weights 4, 5 and 3 the mean is 4.0, which normalize maps to 0.75.
        fun mean(metric: String) = byMetric.getValue(metric).map { it.weight }.average()

        return TraitVector(
            bigFive = BIG_FIVE.mapValues { (id, _) -> normalize(mean(id)) },
            attachment = mean(ATTACHMENT),
            gottman = GOTTMAN.mapValues { (id, _) -> normalize(mean(id)) },
        )
    }
}

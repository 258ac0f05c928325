package com.privelor.aavam.facts

/** What's on screen right now. */
sealed class FactsIntakeStage {
    /** Still loading. */
    data object Loading : FactsIntakeStage()
    /** There's nothing to answer. */
    data object Nothing : FactsIntakeStage()
    /** Choosing what to fill in for [partnerName]. */
    data class Choosing(val partnerName: String) : FactsIntakeStage()
    /** Answering question [index] of [prompts]. */
    data class Answering(
        val partnerName: String,
        val prompts: List<String>,
        val answers: List<String>,
        val index: Int,
    ) : FactsIntakeStage()
    /** All prompts answered. */
    data object Done : FactsIntakeStage()
}

package com.privelor.aavam.companion

/** One person's view of a live round. Re-emitted whole on every change. */
data class PairRoundState(
    val questions: List<PairQuestion> = emptyList(),
    val revealed: Boolean = false,
    /** My own answers are stored. */
    val answered: Boolean = false,
    /** My own intro from the reveal. */
    val myIntro: String = ""
)

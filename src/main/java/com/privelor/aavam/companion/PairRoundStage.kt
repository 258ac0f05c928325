/*
 * Phases of a pair round screen; only Answering and Revealed carry data.
 */
package com.privelor.aavam.companion

sealed class PairRoundStage {
    data object Loading : PairRoundStage()
    data object Waiting : PairRoundStage()
    data class Answering(
        val questions: List<PairQuestion>,
        val answers: List<String>,
        val index: Int
    ) : PairRoundStage()
    data class Revealed(val intro: String) : PairRoundStage()
}

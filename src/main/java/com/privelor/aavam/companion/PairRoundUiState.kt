/*
 * The current round stage plus a busy flag and an optional error.
 */
package com.privelor.aavam.companion

data class PairRoundUiState(
    val stage: PairRoundStage = PairRoundStage.Loading,
    val busy: Boolean = false,
    val error: String? = null,
)

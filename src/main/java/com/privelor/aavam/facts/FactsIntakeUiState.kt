package com.privelor.aavam.facts

/** The whole guided-intake screen state. */
data class FactsIntakeUiState(
    val stage: FactsIntakeStage = FactsIntakeStage.Loading,
    val loading: Boolean = false,
)

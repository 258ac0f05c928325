package com.privelor.aavam.facts

/** The whole guided-intake screen state. */
internal data class FactsIntakeUiState(
    val stage: FactsIntakeStage = FactsIntakeStage.Loading,
    val busy: Boolean = false,
)

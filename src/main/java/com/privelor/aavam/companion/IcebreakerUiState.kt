package com.privelor.aavam.companion

/** UI state for the gate: the live [gate] snapshot plus the editable draft
 *  and I/O flags. */
data class IcebreakerUiState(
    val gate: IcebreakerState = IcebreakerState(),
    val draft: String = "",
    val sending: Boolean = false,
    val error: String? = null,
    val continued: Boolean = false,
)

package com.privelor.aavam.companion

/**
 * Starts loading with no match until the first emission arrives.
 */
data class CompanionUiState(
    val loading: Boolean = true,
    val match: MatchSummary? = null,
    val showDisconnect: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
)

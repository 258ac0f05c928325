package com.privelor.aavam.match

/**
 * Starts loading with no candidates, no open profile, and no error.
 */
data class MatchUiState(
    val loading: Boolean = true,
    val candidates: List<MatchCandidate> = emptyList(),
    /** Non-null while a profile is open. */
    val open: MatchProfile? = null,
    val openLoading: Boolean = false,
    val sending: Boolean = false,
    val error: String? = null,
)

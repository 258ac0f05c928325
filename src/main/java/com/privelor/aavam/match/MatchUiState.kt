package com.privelor.aavam.match

/**
 * Starts loading with no candidates, no open profile, and no error.
 */
data class MatchUiState(
    val loading: Boolean = true,
    val feed: List<MatchCandidate> = emptyList(),
    /** Non-null while a profile is open. */
    val open: MatchProfile? = null,
    val opening: Boolean = false,
    val sendingInterest: Boolean = false,
    val error: String? = null,
)

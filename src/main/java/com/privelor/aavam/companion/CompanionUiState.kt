/*
 * Screen state that starts in loading with no match, dialog or error.
 */
package com.privelor.aavam.companion

data class CompanionUiState(
    val loading: Boolean = true,
    val match: MatchSummary? = null,
    val showDisconnectDialog: Boolean = false,
    val busy: Boolean = false,
    val error: String? = null,
)

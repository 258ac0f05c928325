/*
 * UI state for milestones whose defaults mean still loading, with no items, no open draft and no
 * error.
 */
package com.privelor.aavam.couples

data class MilestonesUiState(
    val loading: Boolean = true,
    val milestones: List<Milestone> = emptyList(),
    val adding: Boolean = false,
    val draftLabel: String = "",
    val draftDate: String? = null,
    val busy: Boolean = false,
    val error: String? = null,
)

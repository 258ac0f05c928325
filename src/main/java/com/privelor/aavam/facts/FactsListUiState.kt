/*
 * Holds one snapshot of the facts screen: loading flag, facts, edit draft and error; it starts as
 * loading with nothing open.
 */
package com.privelor.aavam.facts

data class FactsListUiState(
    val loading: Boolean = true,
    val facts: List<Fact> = emptyList(),
    val editingId: String? = null,
    val draftText: String = "",
    val error: String? = null
)

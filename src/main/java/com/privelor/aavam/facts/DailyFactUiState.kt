/*
 * Screen state for the daily fact prompt, its draft and saving.
 */
package com.privelor.aavam.facts

data class DailyFactUiState(
    val visible: Boolean = false,
    val partnerName: String = "",
    val prompt: String = "",
    val draft: String = "",
    val busy: Boolean = false,
)

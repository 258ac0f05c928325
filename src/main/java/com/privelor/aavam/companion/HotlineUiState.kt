/*
 * Holds the hotline screen's state, which starts loading with no messages and an empty draft.
 */
package com.privelor.aavam.companion

data class HotlineUiState(
    val loading: Boolean = true,
    val messages: List<HotlineMessage> = emptyList(),
    val draft: String = "",
    val sending: Boolean = false,
    val error: String? = null,
)

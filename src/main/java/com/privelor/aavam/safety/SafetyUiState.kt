/*
 * Progress of one safety action: whether it is running, its failure message, or completion.
 */
package com.privelor.aavam.safety

data class SafetyUiState(
    val busy: Boolean = false,
    val error: String? = null,
    val done: Boolean = false,
)

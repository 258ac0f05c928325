package com.privelor.aavam.couples

/** Immutable snapshot handed to the Compose screen. */
data class SharedCompanionUiState(
    val loading: Boolean = true,
    val messages: List<SharedMessage> = emptyList(),
    val draft: String = "",
    val sending: Boolean = false,
    // Non-null = a message to show to the user after a failed send.
    val error: String? = null,
    // True right after the backend reported the message as diverted to the
    // private companion; cleared again via consumeDivert().
    val divertedToPrivate: Boolean = false,
)

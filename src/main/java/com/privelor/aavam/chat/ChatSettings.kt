package com.privelor.aavam.chat

/**
 * Per-conversation chat settings.
 *
 *  - [companionInChat]  whether the companion takes part in the chat
 *  - [callsEnabled]     whether calling can be offered at all
 *
 * Both default to off.
 */
data class ChatSettings(
    val companionInChat: Boolean = false,
    val callsEnabled: Boolean = false,
)

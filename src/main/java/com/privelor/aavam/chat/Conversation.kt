/*
 * Immutable record of one match's conversation: the other user, an optional photo URL and last
 * message, and an unlocked flag.
 */
package com.privelor.aavam.chat

data class Conversation(
    val matchId: String,
    val otherUid: String,
    val otherName: String,
    val otherPhotoUrl: String?,
    val lastMessage: String?,
    val unlocked: Boolean,
)

package com.privelor.aavam.chat

/**
 * Editing a sent message. The compose draft is stashed here for the duration so editing does
 * not destroy a message half-written underneath it.
 */
data class Editing(
    val messageId: String,
    val original: String,
    val stashed: String = "",
)

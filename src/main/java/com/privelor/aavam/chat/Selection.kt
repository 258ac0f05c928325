package com.privelor.aavam.chat

/** The message picked by a long-press, for reacting, editing or deleting. */
data class Selection(val messageId: String)

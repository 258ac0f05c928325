package com.privelor.aavam.companion

import java.util.Date

/** A message in the hotline conversation. */
data class HotlineMessage(
    val id: String,
    val fromUser: Boolean,
    val text: String,
    val action: String?,
    val createdAt: Date?,
)

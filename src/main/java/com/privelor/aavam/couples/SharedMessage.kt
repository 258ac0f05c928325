/*
 * Holds one shared message as an immutable value with generated equality.
 */
package com.privelor.aavam.couples

import java.util.Date

/**
 * Author, action and creation time may each be null.
 */
data class SharedMessage(
    val id: String,
    val fromAgent: Boolean,
    val authorUid: String?,
    val text: String,
    val action: String?,
    val createdAt: Date?
)

/*
 * A saved answer, with its optional prompt and creation time.
 */
package com.privelor.aavam.facts

import java.util.Date

data class Fact(
    val id: String,
    val text: String,
    val prompt: String?,
    val createdAt: Date?,
)

/*
 * Holds one assessment question, its scored metric and its answer options.
 */
package com.privelor.aavam.assessment

data class Question(
    val id: String,
    val metric: String,
    val scenario: String,
    val options: List<AnswerOption>,
)

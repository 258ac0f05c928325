/*
 * Holds one answer: the question, its metric and the chosen weight.
 */
package com.privelor.aavam.assessment

data class Response(
    val questionId: String,
    val metric: String,
    val weight: Int,
)

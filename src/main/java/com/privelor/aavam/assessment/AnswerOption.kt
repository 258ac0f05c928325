package com.privelor.aavam.assessment

/** One selectable answer for a question. */
data class AnswerOption(val text: String, val weight: Int)

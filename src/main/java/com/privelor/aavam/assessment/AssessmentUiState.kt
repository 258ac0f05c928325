package com.privelor.aavam.assessment

/** State for the assessment screen. */
data class AssessmentUiState(
    val loading: Boolean = true,
    val questions: List<Question> = emptyList(),
    /** Options shown for the current question. */
    val shownOptions: List<AnswerOption> = emptyList(),
    val index: Int = 0,
    /** The chosen answer, or null until the user picks one. */
    val selected: Int? = null,
    val submitting: Boolean = false,
    val complete: Boolean = false,
    val error: String? = null,
) {
    val total: Int get() = questions.size
    val current: Question? get() = questions.getOrNull(index)
    /**
     * Index 2 of 5 gives 0.4. An empty list gives 0 rather than NaN.
     */
    val progress: Float get() = if (total == 0) 0f else index.toFloat() / total
    /**
     * False for an empty list, since total - 1 is then -1.
     */
    val isLast: Boolean get() = index == total - 1
}

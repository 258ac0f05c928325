/*
 * Runs a shuffled assessment and sends its answers to a callable cloud function. On creation it
 * loads the bank and shuffles the question order and each question's displayed options. select
 * stores the tapped position, next turns it into a Response with that option's weight and moves
 * on, and next on the last question submits. Responses stay private here and survive a failed
 * submit, so retrySubmit can send them again.
 */
package com.privelor.aavam.assessment

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

private const val BANK_VERSION = 1

class AssessmentViewModel(app: Application) : AndroidViewModel(app) {

    private val auth = FirebaseAuth.getInstance()
    /**
     * Callable requests go to functions deployed in the asia-south1 region.
     */
    private val functions = FirebaseFunctions.getInstance("asia-south1")

    private val _state = MutableStateFlow(AssessmentUiState())
    val state: StateFlow<AssessmentUiState> = _state.asStateFlow()

    /**
     * Answers in the order they were given, one per question: answering a question again (the
     * last one, after a failed submit) replaces its earlier answer.
     */
    private val responses = mutableListOf<Response>()

    init { load() }

    private fun load() {
        viewModelScope.launch {
            try {
                // The question order is shuffled once here and stays fixed for the session.
                val questions = AssessmentBank.load(getApplication()).shuffled()
                // The first question's options are shuffled here because next only shuffles later
                // ones; an empty bank makes first() throw, which lands in the catch below.
                _state.update {
                    it.copy(
                        loading = false,
                        questions = questions,
                        shownOptions = questions.first().options.shuffled(),
                    )
                }
            } catch (e: Exception) {
                _state.update {
                    it.copy(loading = false, error = "Couldn't load the questions. Reopen the app to try again.")
                }
            }
        }
    }

    /**
     * Choosing an option also clears any error shown, such as a failed submit message.
     */
    fun select(position: Int) = _state.update { it.copy(selected = position, error = null) }

    fun next() {
        val s = _state.value
        val q = s.current ?: return
        // Without a current question or a selection, next does nothing.
        val pos = s.selected ?: return

        // Record the weight at the clicked position, not the stable id: the
        // options have been shuffled for display.
        responses.removeAll { it.questionId == q.id }
        responses += Response(q.id, q.metric, s.shownOptions[pos].weight)

        // On the last question the index stays put, so after a failed submit a new answer replaces
        // the old one.
        if (s.isLast) {
            submit()
        } else {
            val nextIndex = s.index + 1
            _state.update {
                it.copy(
                    index = nextIndex,
                    selected = null,
                    shownOptions = it.questions[nextIndex].options.shuffled(),
                )
            }
        }
    }

    private fun submit() {
        if (auth.currentUser == null) {
            _state.update { it.copy(error = "You've been signed out. Reopen the app.") }
            return
        }
        _state.update { it.copy(submitting = true, error = null) }

        viewModelScope.launch {
            try {
                // Only metric and weight are sent for each answer; question ids stay local.
                val payload = hashMapOf(
                    "responses" to responses.map {
                        hashMapOf("metric" to it.metric, "weight" to it.weight)
                    },
                    "bankVersion" to BANK_VERSION,
                )
                functions.getHttpsCallable("submitAssessment").call(payload).await()
                _state.update { it.copy(submitting = false, complete = true) }
            } catch (e: Exception) {
                // The recorded responses are kept, so retrySubmit can send them again.
                _state.update {
                    it.copy(
                        submitting = false,
                        error = "Couldn't save your answers. Check your connection and try again.",
                    )
                }
            }
        }
    }

    fun retrySubmit() {
        // Resubmits only when every question has a response. Because next keeps one entry per
        // question id, a total of 10 needs exactly 10 entries.
        if (responses.size == _state.value.total) submit()
    }
}

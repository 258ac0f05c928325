package com.privelor.aavam.companion

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class PairRoundViewModel(
    private val matchId: String,
    private val repo: PairRoundRepository = PairRoundRepository(),
) : ViewModel() {
    private val _state = MutableStateFlow(PairRoundUiState())
    val state: StateFlow<PairRoundUiState> = _state.asStateFlow()

    init {
        // Follow the round: start answering once questions arrive while
        // still loading, and show the intro as soon as the round is revealed.
        viewModelScope.launch {
            repo.observe(matchId).collect { s ->
                _state.update { cur ->
                    when {
                        // A revealed round overrides any stage, including Answering or Waiting, so
                        // it is checked first.
                        s.revealed -> cur.copy(stage = PairRoundStage.Revealed(s.myIntro))
                        // Answers already stored wait for the other's.
                        s.answered -> cur.copy(stage = PairRoundStage.Waiting)
                        // Questions only seed Answering from Loading, so later emissions never
                        // reset answers already typed.
                        cur.stage is PairRoundStage.Loading && s.questions.isNotEmpty() ->
                            cur.copy(
                                stage = PairRoundStage.Answering(
                                    questions = s.questions,
                                    answers = MutableList(s.questions.size) { "" },
                                    index = 0,
                                ),
                            )
                        else -> cur
                    }
                }
            }
        }
    }

    fun updateAnswer(v: String) {
        val cur = _state.value.stage as? PairRoundStage.Answering ?: return
        // Answers go into a new list so the emitted state changes; each answer is capped at 500
        // characters.
        val next = cur.answers.toMutableList().also { it[cur.index] = v.take(500) }
        _state.update { it.copy(stage = cur.copy(answers = next)) }
    }

    /** Advances to the next question, or submits and moves to Waiting. */
    fun nextQuestion() {
        val cur = _state.value.stage as? PairRoundStage.Answering ?: return
        // busy blocks a second submit while the first is in flight.
        if (_state.value.busy) return
        if (cur.index < cur.questions.lastIndex) {
            _state.update { it.copy(stage = cur.copy(index = cur.index + 1)) }
            return
        }
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            // The Revealed stage is driven by the observed round, not here: a reveal that arrived
            // while the answers were being sent stays.
            try {
                // Sends the answers captured when the last question was confirmed.
                repo.submit(matchId, cur.answers)
                _state.update { it.copy(stage = it.stage as? PairRoundStage.Revealed ?: PairRoundStage.Waiting, busy = false) }
            } catch (e: Exception) {
                // Nothing was sent: the last question stays, so Submit sends again.
                _state.update { it.copy(busy = false, error = "Couldn't send your answers. Try again.") }
            }
        }
    }

    fun previousQuestion() {
        val cur = _state.value.stage as? PairRoundStage.Answering ?: return
        // Back on the first question does nothing.
        if (cur.index == 0) return
        _state.update { it.copy(stage = cur.copy(index = cur.index - 1)) }
    }
}

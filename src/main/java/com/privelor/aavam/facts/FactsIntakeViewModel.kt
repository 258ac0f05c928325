package com.privelor.aavam.facts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FactsIntakeViewModel(private val repo: FactsRepository = FactsRepository()) : ViewModel() {
  private val _state = MutableStateFlow(FactsIntakeUiState())
  val state: StateFlow<FactsIntakeUiState> = _state.asStateFlow()
  /** Indexes of the answers already stored, so a retry after a failed save adds only the rest. */
  private val saved = mutableSetOf<Int>()

  /** Resolves the chooser gate: shows nothing if it was already answered, otherwise the chooser for the partner. */
  fun start() {
    _state.update { it.copy(stage = FactsIntakeStage.Loading) }
    viewModelScope.launch {
      try {
        if (repo.chooserAnswered()) { _state.update { it.copy(stage = FactsIntakeStage.Nothing) }; return@launch }
        val who = repo.partnerName()
        _state.update {
          it.copy(stage = if (who != null) FactsIntakeStage.Choosing(who) else FactsIntakeStage.Nothing)
        }
      } catch (e: Exception) {
        // A failed lookup hides the intake instead of showing an error.
        _state.update { it.copy(stage = FactsIntakeStage.Nothing) }
      }
    }
  }

  /** SKIP stamps the gate and closes; any other option starts its prompts with empty answers. */
  fun choose(option: FactsChooserOption) {
    // Taps outside the chooser stage are ignored.
    val cur = _state.value.stage as? FactsIntakeStage.Choosing ?: return
    if (option == FactsChooserOption.SKIP) { finish(); return }
    val prompts = factPromptsFor(option, cur.partnerName)
    _state.update {
      // One empty answer per prompt keeps every index valid, starting at the first prompt.
      it.copy(stage = FactsIntakeStage.Answering(cur.partnerName, prompts, MutableList(prompts.size) { "" }, 0))
    }
  }

  fun onAnswerChange(v: String) {
    val cur = _state.value.stage as? FactsIntakeStage.Answering ?: return
    // Copying leaves the list in the already emitted state unchanged.
    val answers = cur.answers.toMutableList()
    // Answers are capped at 300 characters and written into the current prompt's slot.
    answers[cur.index] = v.take(300)
    _state.update { it.copy(stage = cur.copy(answers = answers)) }
  }

  fun next() {
    val cur = _state.value.stage as? FactsIntakeStage.Answering ?: return
    // Before the last prompt this only advances; on the last one it saves.
    if (cur.index < cur.prompts.lastIndex) {
      _state.update { it.copy(stage = cur.copy(index = cur.index + 1)) }
      return
    }
    stopEarly()
  }

  /** Saves the answers given so far and closes out. */
  fun stopEarly() {
    val cur = _state.value.stage as? FactsIntakeStage.Answering ?: return
    _state.update { it.copy(loading = true) }
    viewModelScope.launch {
      try {
        // Only non-blank answers are saved, each trimmed and paired with the prompt at the same
        // index. If a save throws, the stage stays Answering and only the loading flag is cleared;
        // the answers stored before it are not added again.
        cur.answers.forEachIndexed { i, a -> val t = a.trim(); if (t.isNotEmpty() && i !in saved) { repo.add(t, cur.prompts[i]); saved += i } }
        finish()
      } catch (e: Exception) { _state.update { it.copy(loading = false) } }
    }
  }

  private fun finish() {
    viewModelScope.launch {
      // close out even if stamping the gate fails
      try { repo.markChooserAnswered() } catch (e: Exception) {}
      _state.update { it.copy(stage = FactsIntakeStage.Done, loading = false) }
    }
  }
}

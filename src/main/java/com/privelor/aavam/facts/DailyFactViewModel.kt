/*
 * Drives the daily fact prompt through one state flow: start looks up the partner name once and
 * reveals the day's prompt, edits update the draft, and save or skip hide it. Save sets busy
 * before the repository write, so further saves are ignored until it ends.
 */
package com.privelor.aavam.facts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The daily fact prompt: shows today's question for the partner once [start] has
 * found a partner name, and saves the answer as a fact.
 */
class DailyFactViewModel(
    private val repo: FactsRepository = FactsRepository(),
) : ViewModel() {

    private val _state = MutableStateFlow(DailyFactUiState())
    val state: StateFlow<DailyFactUiState> = _state.asStateFlow()

    private var started = false

    fun start() {
        // Repeat calls do nothing, so the partner lookup runs at most once per view model.
        if (started) return
        started = true
        viewModelScope.launch {
            runCatching {
                // A null name leaves the prompt hidden; thrown errors are absorbed by runCatching.
                val name = repo.partnerName() ?: return@launch
                _state.update {
                    it.copy(
                        visible = true,
                        partnerName = name,
                        prompt = dailyFactPrompt(name),
                    )
                }
            }
        }
    }

    /**
     * Drafts are capped at 300 characters, so a 350-character paste keeps its first 300.
     */
    fun onDraftChange(v: String) = _state.update { it.copy(draft = v.take(300)) }

    fun save() {
        val s = _state.value
        val text = s.draft.trim()
        // Blank drafts and saves made while one is in flight are dropped.
        if (text.isEmpty() || s.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            // Success hides the prompt; on failure only busy is cleared, keeping the draft for
            // another try.
            runCatching {
                repo.add(text = text, prompt = s.prompt)
                _state.update { x -> x.copy(visible = false, busy = false) }
            }.onFailure { _state.update { x -> x.copy(busy = false) } }
        }
    }

    /** Hides the prompt without saving anything. */
    fun skip() = _state.update { it.copy(visible = false) }
}

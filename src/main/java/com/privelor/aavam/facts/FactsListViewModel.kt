package com.privelor.aavam.facts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update

/**
 * The full list of stored facts, each individually editable and deletable.
 *
 * Streams the whole collection live and holds the in-progress UI state this
 * screen needs: which fact is currently open for editing, and its draft text.
 */
class FactsListViewModel(
    private val repo: FactsRepository = FactsRepository()
) : ViewModel() {

    private val _state = MutableStateFlow(FactsListUiState())
    val state: StateFlow<FactsListUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            repo.stream().catch {
                _state.update { it.copy(loading = false, error = "Couldn't load what I know.") }
            }.collect { list ->
                _state.update { it.copy(loading = false, facts = list) }
            }
        }
    }

    /** Open a fact for editing, seeding the draft field with its current text. */
    fun startEditing(fact: Fact) {
        _state.update { it.copy(editingId = fact.id, draftText = fact.text, error = null) }
    }

    fun onDraftChange(v: String) {
        // Drafts are capped at 300 characters; longer input is cut off.
        _state.update { it.copy(draftText = v.take(300)) }
    }

    fun cancelEditing() {
        _state.update { it.copy(editingId = null, draftText = "") }
    }

    fun saveEdit() {
        // id and text are read before launching, so later draft changes don't alter this save.
        // Nothing open or a blank draft does nothing.
        val id = _state.value.editingId ?: return
        val text = _state.value.draftText.trim()
        if (text.isEmpty()) return
        viewModelScope.launch {
            try {
                repo.update(id, text)
                // The editor closes only after a successful write; on failure the draft stays for
                // a retry.
                _state.update { it.copy(editingId = null, draftText = "") }
            } catch (e: Exception) {
                _state.update { it.copy(error = "Couldn't save that. Try again.") }
            }
        }
    }

    fun delete(id: String) {
        viewModelScope.launch {
            try {
                repo.delete(id)
                // Checked after the delete finishes: the editor closes only if it still shows the
                // removed fact.
                if (_state.value.editingId == id) {
                    _state.update { it.copy(editingId = null, draftText = "") }
                }
            } catch (e: Exception) {
                _state.update { it.copy(error = "Couldn't remove that. Try again.") }
            }
        }
    }
}

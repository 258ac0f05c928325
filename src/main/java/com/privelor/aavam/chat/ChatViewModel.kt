/*
 * View model for one match chat. It merges the repository's live message, match-state and settings
 * flows into one `ChatUiState`, and handles the composer, repair suggestions, edits, reactions and
 * media uploads. Sends that fail are kept in a separate local list and mixed into the visible
 * messages until the stream echoes them, or until they are retried or discarded. The collectors
 * start at construction. Every UI mutation goes through `_state.update`, so concurrent coroutine
 * writes don't overwrite each other's fields.
 */
package com.privelor.aavam.chat

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.functions.FirebaseFunctions
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * State holder for a single match chat: live streams of messages, match state and
 * settings, a draft, and intents that call into [ChatRepository] or the
 * `draftAssist` function.
 */
class ChatViewModel(
    val matchId: String,
    private val otherUid: String = "",
    private val repo: ChatRepository = ChatRepository(),
) : ViewModel() {

    /**
     * Cloud Functions client for the asia-south1 region, used only by `askRepair`.
     */
    private val functions = FirebaseFunctions.getInstance("asia-south1")

    /**
     * Single source of UI state; each intent below copies it with only the fields it owns changed.
     */
    private val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state.asStateFlow()

    /** Sends that failed, shown locally until retried, discarded, or echoed by the stream. */
    private val failed = MutableStateFlow<List<Message>>(emptyList())


    /**
     * These collectors run for the life of `viewModelScope` and keep state in step with the
     * backend.
     */
    init {
        // Live messages → state. A fresh snapshot clears older failures already echoed: a message
        // of mine with the same text, written no earlier than the failed send began.
        viewModelScope.launch {
            // A stream error ends this collector, clears loading and sets a generic error;
            // messages already shown stay.
            repo.messages(matchId).catch {
                _state.update { it.copy(loading = false, error = "Couldn't load the messages.") }
            }.collect { msgs ->
                _state.update { s ->
                    val stillFailed = failed.value.filter { f ->
                        msgs.none { it.isMine && it.text == f.text && it.createdAtMillis >= f.createdAtMillis }
                    }
                    // Pruning keeps echoed failures from coming back. Example: a failed "hi"
                    // started at 1000 is dropped when a snapshot holds my "hi" at 1200, but kept
                    // if the only match is at 900.
                    failed.value = stillFailed
                    // Rhythm needs the other participant's uid; without it, it stays
                    // `Rhythm.unknown`.
                    s.copy(
                        messages = (msgs + stillFailed).sortedBy { it.createdAtMillis },
                        loading = false,
                        rhythm = if (otherUid.isBlank()) Rhythm.unknown else repo.rhythm(msgs, otherUid),
                    )
                }
            }
        }
        // Live match state → gate the composer.
        viewModelScope.launch {
            // Each emission sets `chatUnlocked`, which gates the composer.
            repo.matchState(matchId).collect { unlocked ->
                _state.update { it.copy(chatUnlocked = unlocked) }
            }
        }
        // Live per-conversation settings → the panel reflects real state.
        if (otherUid.isNotBlank()) {
            // Settings are collected only when `otherUid` is known; otherwise they keep the
            // default from `ChatUiState`.
            viewModelScope.launch {
                repo.settings(matchId, otherUid).collect { s ->
                    _state.update { it.copy(settings = s) }
                }
            }
        }
    }

    // ── Composer ────────────────────────────────────────────────────────────

    fun onDraft(v: String) {
        // Caps the draft; a 4500-character paste keeps its first 4000 characters.
        val text = v.take(4000)
        _state.update { s ->
            val instant = RepairDetector.inspect(text)      // local, every keystroke
            // The strip is re-armed only when the new text inspects clean, so a dismissed strip
            // stays hidden while the draft is still flagged. Any server suggestion is dropped
            // because it was made for older text.
            s.copy(
                draft = text,
                error = null,
                localInspection = instant,
                // A new composition is a new moment: re-arm the suggestion strip.
                repairDismissed = if (instant == null) false else s.repairDismissed,
                repairSuggestion = null,
            )
        }
    }

    fun dismissRepair() = _state.update { it.copy(repairDismissed = true) }

    /** User-triggered second opinion — the only call to `draftAssist`. */
    fun askRepair() {
        val text = _state.value.draft.trim()
        // Ignores an empty draft and repeat taps while a request is in flight.
        if (text.isEmpty() || _state.value.repairBusy) return
        _state.update { it.copy(repairBusy = true) }
        viewModelScope.launch {
            try {
                val res = functions.getHttpsCallable("draftAssist")
                    .call(mapOf("matchId" to matchId, "text" to text))
                    .await()
                // The reply should be a map with a string under "text"; any other shape gives a
                // null suggestion. A null or blank suggestion marks the strip dismissed.
                val data = res.data as? Map<*, *>
                val suggestion = data?.get("text") as? String
                _state.update {
                    it.copy(
                        repairBusy = false,
                        repairSuggestion = suggestion,
                        repairDismissed = suggestion.isNullOrBlank(),
                    )
                }
            } catch (e: Exception) {
                // A failure only dismisses the strip; the draft is left as typed.
                Log.w("Chat", "draftAssist failed", e)
                _state.update { it.copy(repairBusy = false, repairDismissed = true) }
            }
        }
    }

    /**
     * Does nothing when no suggestion is pending.
     */
    fun acceptRepair() = _state.update { s ->
        s.repairSuggestion?.let {
            s.copy(draft = it, localInspection = null, repairDismissed = true, repairSuggestion = null)
        } ?: s
    }

    /** "Keep mine" — adopt the (possibly inspected) draft as-is this time. */
    fun keepMine() = _state.update { it.copy(repairDismissed = true, repairSuggestion = null) }

    fun send() {
        val s = _state.value
        // While an edit is open, send saves the edit instead of posting a new message.
        s.editing?.let { commitEdit(it); return }
        if (!s.canSend) return
        val body = s.draft
        // Taken before the network call so the stream's echo, written later, compares at or above
        // it.
        val startedAt = System.currentTimeMillis()
        // The composer clears at once, before the send result is known.
        _state.update {
            it.copy(
                draft = "",
                error = null,
                localInspection = null,
                repairSuggestion = null,
                repairDismissed = false,
            )
        }
        viewModelScope.launch {
            try {
                repo.send(matchId, body)
            } catch (e: Exception) {
                failed.update {
                    // The nanoTime-based id lets retry and discard target this entry; the sender
                    // falls back to "" when there is no uid.
                    it + Message(id = "failed-${System.nanoTime()}", sender = repo.uid ?: "",
                        senderType = SenderType.USER, text = body,
                        createdAtMillis = startedAt, isMine = true, failed = true)
                }
                // Adds the entry just appended to `failed` and re-sorts by send time.
                _state.update { cur -> cur.copy(messages = (cur.messages + failed.value.last()).sortedBy { it.createdAtMillis }) }
            }
        }
    }

    fun retry(message: Message) {
        // Removed from both lists before resending. On failure it returns with the same id and
        // timestamp, so it sorts back into its old place.
        failed.update { it.filter { m -> m.id != message.id } }
        _state.update { cur -> cur.copy(messages = cur.messages.filterNot { it.id == message.id }) }
        viewModelScope.launch {
            try { repo.send(matchId, message.text) } catch (e: Exception) {
                failed.update { it + message }
                _state.update { cur -> cur.copy(messages = (cur.messages + message).sortedBy { it.createdAtMillis }) }
            }
        }
    }

    fun discardFailed(message: Message) {
        failed.update { it.filter { m -> m.id != message.id } }
        _state.update { cur -> cur.copy(messages = cur.messages.filterNot { it.id == message.id }) }
    }

    // ── Selection / reactions ───────────────────────────────────────────────

    fun select(message: Message) {
        // Failed local entries can't be selected for reactions or edits.
        if (message.failed) return
        _state.update { it.copy(selection = Selection(message.id)) }
    }

    fun clearSelection() = _state.update { it.copy(selection = null) }

    fun react(messageId: String, emoji: String) {
        val me = repo.uid ?: return
        // Toggle: if my reaction with this emoji exists, `setOn` is false and removes it. A
        // missing message or emoji gives false, so the reaction is added.
        val mine = _state.value.message(messageId)?.reactions
            ?.firstOrNull { it.emoji == emoji }?.let { it.mine(me) } ?: false
        val setOn = !mine
        // Only the selection changes locally; the reaction itself shows up when the stream
        // reflects it.
        _state.update { it.copy(selection = null) }      // optimistic dismiss; stream confirms
        viewModelScope.launch { try { repo.react(matchId, messageId, emoji, setOn) } catch (e: Exception) { Log.w("Chat", "react failed", e) } }
    }

    // ── Edit / delete ───────────────────────────────────────────────────────

    fun startEdit(messageId: String) {
        val m = _state.value.message(messageId) ?: return
        if (!m.canEdit) return
        _state.update {
            it.copy(
                editing = Editing(messageId, m.text, stashed = it.editing?.stashed ?: it.draft),
                draft = m.text, selection = null,
            )
        }
    }

    /**
     * Restores the stashed draft, or empty when no edit was open.
     */
    fun cancelEdit() = _state.update { it.copy(editing = null, draft = it.editing?.stashed ?: "") }

    private fun commitEdit(editing: Editing) {
        val body = _state.value.draft.trim()
        // Composer state is reset before any network call.
        _state.update { it.copy(editing = null, draft = editing.stashed) }
        // An empty or unchanged body closes the edit without saving.
        if (body.isEmpty() || body == editing.original) return  // cancel, not clear
        viewModelScope.launch {
            try { repo.edit(matchId, editing.messageId, body) }
            catch (e: Exception) { _state.update { it.copy(error = "Couldn't save that edit.") } }
        }
    }

    fun delete(messageId: String) {
        _state.update { it.copy(selection = null) }
        viewModelScope.launch {
            try { repo.delete(matchId, messageId) }
            catch (e: Exception) { _state.update { it.copy(error = "Couldn't delete that.") } }
        }
    }

    // ── Rich media ──────────────────────────────────────────────────────────

    fun sendImage(bytes: ByteArray, width: Int, height: Int) {
        // `sending` covers the upload; only the failure path sets an error.
        _state.update { it.copy(sending = true, error = null) }
        viewModelScope.launch {
            try {
                repo.sendImage(matchId, bytes, width, height)
                _state.update { it.copy(sending = false) }
            } catch (e: Exception) {
                Log.w("Chat", "image send failed", e)
                _state.update { it.copy(sending = false, error = "That photo didn't send.") }
            }
        }
    }

    fun sendVoice(bytes: ByteArray, seconds: Int) {
        // Recording state is cleared as soon as the clip is handed off.
        _state.update { it.copy(sending = true, recording = false, recordingSeconds = 0) }
        viewModelScope.launch {
            try {
                repo.sendVoice(matchId, bytes, seconds)
                _state.update { it.copy(sending = false) }
            } catch (e: Exception) {
                Log.w("Chat", "voice send failed", e)
                _state.update { it.copy(sending = false, error = "That voice note didn't send.") }
            }
        }
    }

    /**
     * Reports a failure from outside this class, such as capture or encoding, and ends `sending`.
     */
    fun onMediaFailed(message: String) = _state.update { it.copy(sending = false, error = message) }

    fun onRecordingStarted() = _state.update { it.copy(recording = true, recordingSeconds = 0) }
    fun onRecordingTick(seconds: Int) = _state.update { it.copy(recordingSeconds = seconds) }
    fun onRecordingCancelled() = _state.update { it.copy(recording = false, recordingSeconds = 0) }

    // ── Surfaces ────────────────────────────────────────────────────────────

    fun switchTab(tab: ChatTab) = _state.update { it.copy(tab = tab, selection = null) }
    /**
     * An empty query means search is open; null means closed.
     */
    fun openSearch() = _state.update { it.copy(search = "") }
    fun closeSearch() = _state.update { it.copy(search = null) }
    fun onSearch(q: String) = _state.update { it.copy(search = q) }

    fun toggleCompanionInChat() {
        // The new value comes from current state; settings aren't changed locally, so the panel
        // updates only when the settings stream emits.
        val next = !_state.value.settings.mine.companionInChat
        viewModelScope.launch { try { repo.setCompanionInChat(matchId, next) } catch (e: Exception) { Log.w("Chat", "companion toggle failed", e) } }
    }

    fun toggleCalls() {
        // Only this user's own toggle is settable here.
        val next = !_state.value.settings.mine.callsEnabled
        viewModelScope.launch { try { repo.setCallsEnabled(matchId, next) } catch (e: Exception) { Log.w("Chat", "calls toggle failed", e) } }
    }

    /**
     * Lets the UI acknowledge an error message.
     */
    fun clearError() = _state.update { it.copy(error = null) }
}

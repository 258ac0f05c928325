package com.privelor.aavam.chat

data class ChatUiState(
    val loading: Boolean = true,
    val messages: List<Message> = emptyList(),
    val draft: String = "",
    val chatUnlocked: Boolean = false,
    val error: String? = null,

    /** Which owner's conversation this is. See [ChatTab]. */
    val tab: ChatTab = ChatTab.PARTNER,

    /** Non-null ⇔ the search bar is showing. Empty string = showing, filter cleared. */
    val search: String? = null,

    /** Non-null ⇔ selection mode. */
    val selection: Selection? = null,

    /** Non-null ⇔ editing a sent text. */
    val editing: Editing? = null,

    val settings: MutualSettings = MutualSettings(),

    val rhythm: Rhythm = Rhythm.unknown,

    val localInspection: RepairDetector.Finding? = null,
    val repairSuggestion: String? = null,
    val repairBusy: Boolean = false,
    val repairDismissed: Boolean = false,

    val recording: Boolean = false,
    val recordingSeconds: Int = 0,
    val sending: Boolean = false,
) {
    /**
     * A whitespace-only draft cannot be sent, and nothing can be sent while the chat is locked.
     */
    val canSend: Boolean get() = draft.isNotBlank() && chatUnlocked

    /** What the list actually renders. The search filters; it never rewrites history. */
    val visibleMessages: List<Message>
        get() {
            // Trimmed first, so padding never counts toward the two-character minimum.
            val q = search?.trim().orEmpty()
            // Queries shorter than two characters show everything.
            if (q.length < 2) return messages
            // Deleted messages never match, even when their text contains the query.
            return messages.filter { !it.deleted && it.text.contains(q, ignoreCase = true) }
        }

    val searchOpen: Boolean get() = search != null

    /**
     * Null when no message has this id.
     */
    fun message(id: String) = messages.firstOrNull { it.id == id }
}

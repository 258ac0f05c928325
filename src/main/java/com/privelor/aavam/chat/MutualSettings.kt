package com.privelor.aavam.chat

/** Both sides' settings, to reconcile what each of you has agreed to. */
data class MutualSettings(
    val mine: ChatSettings = ChatSettings(),
    val theirs: ChatSettings = ChatSettings(),
) {
    /** Only true when both of you have opted in — one-sided is not enough. */
    val callsMutual: Boolean get() = mine.callsEnabled && theirs.callsEnabled
    /** You have opted in but they have not. */
    val callsWaitingOnThem: Boolean get() = mine.callsEnabled && !theirs.callsEnabled
    /**
     * Needs both sides opted in, like calls, but there is no matching "waiting on them" flag.
     */
    val companionMutual: Boolean get() = mine.companionInChat && theirs.companionInChat
}

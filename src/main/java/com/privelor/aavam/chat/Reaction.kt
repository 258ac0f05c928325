package com.privelor.aavam.chat

/** One reaction key and everyone who used it. */
data class Reaction(val emoji: String, val uids: List<String>) {
    /**
     * Counts entries in uids, so a repeated uid would be counted twice.
     */
    val count: Int get() = uids.size
    /** Whether [me] is among those who reacted. */
    fun mine(me: String): Boolean = uids.contains(me)
}

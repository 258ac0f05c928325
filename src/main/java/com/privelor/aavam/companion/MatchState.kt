package com.privelor.aavam.companion

/** Where the match is in its lifecycle. */
enum class MatchState(val id: String) {
    ICEBREAKER("icebreaker"),
    COMPANION("companion"),
    ENDED("ended");

    companion object {
        /**
         * A null or unrecognised id maps to ICEBREAKER rather than failing.
         */
        fun from(id: String?): MatchState = entries.firstOrNull { it.id == id } ?: ICEBREAKER
    }
}

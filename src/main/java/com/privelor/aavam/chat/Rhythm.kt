package com.privelor.aavam.chat

/** A label for the thread's rhythm, and whether to trust it. */
data class Rhythm(val label: String, val confident: Boolean) {
    companion object {
        /**
         * Empty label and not confident.
         */
        val unknown = Rhythm("", false)
    }
}

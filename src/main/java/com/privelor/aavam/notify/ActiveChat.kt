package com.privelor.aavam.notify

/** The conversation currently open, if any. */
object ActiveChat {
    /**
     * Volatile so a write on one thread is seen by readers on other threads.
     */
    @Volatile
    var matchId: String? = null
}

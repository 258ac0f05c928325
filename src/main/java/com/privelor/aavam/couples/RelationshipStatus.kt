package com.privelor.aavam.couples

/**
 * The user's relationship status; [id] is the value stored in `users/{uid}.status`.
 */
enum class RelationshipStatus(val id: String) {
    SINGLE("single"),
    COMMITTED("committed"),
    MARRIED("married");

    companion object {
        /**
         * Null or an unrecognised id gives null instead of throwing.
         */
        fun from(id: String?): RelationshipStatus? = entries.firstOrNull { it.id == id }
    }
}

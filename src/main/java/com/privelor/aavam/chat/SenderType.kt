package com.privelor.aavam.chat

/** Who wrote a message. Unknown ids fall back to a user. */
enum class SenderType(val id: String) {
    USER("user"),
    COMPANION("companion");

    companion object {
        fun from(id: String?): SenderType = entries.firstOrNull { it.id == id } ?: USER
    }
}

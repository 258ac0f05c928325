package com.privelor.aavam.chat

/** What kind of message this is. Unknown ids fall back to text. */
enum class MessageKind(val id: String) {
    TEXT("text"),
    IMAGE("image"),
    VOICE("voice");

    companion object {
        /**
         * A null or unrecognised id falls back to TEXT rather than failing.
         */
        fun from(id: String?): MessageKind = entries.firstOrNull { it.id == id } ?: TEXT
    }
}

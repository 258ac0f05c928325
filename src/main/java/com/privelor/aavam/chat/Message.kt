package com.privelor.aavam.chat

/**
 * A message in a thread.
 *
 * A [kind] distinguishes text, image and voice messages; the media-specific fields are
 * defaulted so text messages can leave them out.
 */
data class Message(
    val id: String,
    val sender: String,
    val senderType: SenderType,
    val kind: MessageKind = MessageKind.TEXT,
    val text: String,
    val createdAtMillis: Long,
    val isMine: Boolean,
    val pending: Boolean = false,
    val failed: Boolean = false,
    val editedAtMillis: Long? = null,
    val deleted: Boolean = false,
    val reactions: List<Reaction> = emptyList(),
    val mediaUrl: String? = null,
    val mediaWidth: Int = 0,
    val mediaHeight: Int = 0,
    val durationSeconds: Int = 0,
    /** 0f..1f while uploading, 1f once done. */
    val uploadProgress: Float = 1f,
) {
    /**
     * Failed is checked before pending, so a message flagged as both shows as FAILED rather than
     * SENDING.
     */
    val delivery: DeliveryState
        get() = when {
            failed -> DeliveryState.FAILED
            pending -> DeliveryState.SENDING
            else -> DeliveryState.SENT
        }

    val edited: Boolean get() = editedAtMillis != null
    /**
     * Only text messages the user sent can be edited; image and voice messages and deleted ones
     * cannot.
     */
    val canEdit: Boolean get() = isMine && !deleted && kind == MessageKind.TEXT && senderType == SenderType.USER
    /** Only the user's own sends that are not already deleted. */
    val canDelete: Boolean get() = isMine && !deleted && senderType == SenderType.USER
}

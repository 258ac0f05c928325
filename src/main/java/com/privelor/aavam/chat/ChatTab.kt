package com.privelor.aavam.chat

/**
 * The two conversations a chat screen can show:
 *
 *  - [PARTNER]   the person you matched with
 *  - [COMPANION] the AI
 */
enum class ChatTab { PARTNER, COMPANION }

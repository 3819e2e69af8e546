package com.soldarel.connect.chat.model

/**
 * The local state of a conversation with one contact.
 */
class Chat(var uid: String? = null, var isMuted: Boolean = false)

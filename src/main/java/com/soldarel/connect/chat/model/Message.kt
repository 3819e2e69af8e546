package com.soldarel.connect.chat.model

/**
 * One chat message as stored under Firebase "messages/<chatId>/<messageId>". A media message carries the file's
 * URL in mediaUrl.
 */
class Message(
    var messageId: String? = null,
    var chatId: String? = null,
    var fromId: String? = null,
    var toId: String? = null,
    var text: String? = null,
    var mediaUrl: String? = null,
    var type: Int = TYPE_TEXT,
    var timestamp: Long = 0
) {
    companion object {
        const val TYPE_TEXT = 1
        const val TYPE_CALL_ALERT = 79
    }
}

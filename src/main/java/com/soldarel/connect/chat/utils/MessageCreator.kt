package com.soldarel.connect.chat.utils

import com.soldarel.connect.chat.model.Message
import com.soldarel.connect.chat.model.User

/**
 * Builds a message from the signed-in member to [User], gives it an id in the conversation and queues it for
 * ServiceHelper.
 */
object MessageCreator {

    class Builder(private val user: User, private val type: Int) {
        private var text: String? = null

        fun text(text: String): Builder {
            this.text = text
            return this
        }

        fun build(): Message {
            val chatId = FireConstants.chatId(user.uid)
            val message = Message(
                messageId = FireConstants.messagesRef.child(chatId).push().key,
                chatId = chatId,
                fromId = FireConstants.myUid,
                toId = user.uid,
                text = text,
                type = type,
                timestamp = System.currentTimeMillis()
            )
            RealmHelper.getInstance().saveOutgoingMessage(message)
            return message
        }

        /** The consultation-call alert (type 79) that tells the doctor's app a call is starting. */
        fun buildCallAlert(): Message = build()
    }
}

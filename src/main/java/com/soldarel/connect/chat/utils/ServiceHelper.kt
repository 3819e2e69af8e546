package com.soldarel.connect.chat.utils

import android.content.Context

/**
 * Sends a queued message (see MessageCreator) to its conversation in Firebase.
 */
object ServiceHelper {
    fun startNetworkRequest(context: Context?, messageId: String?, chatId: String?) {
        val message = RealmHelper.getInstance().takeOutgoingMessage(messageId) ?: return
        FireConstants.messagesRef.child(chatId ?: return).child(messageId ?: return).setValue(message)
    }
}

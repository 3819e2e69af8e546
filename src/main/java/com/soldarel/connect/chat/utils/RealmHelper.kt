package com.soldarel.connect.chat.utils

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.soldarel.connect.chat.model.Chat
import com.soldarel.connect.chat.model.Message
import com.soldarel.connect.chat.model.User
import com.soldarel.connect.util.AppAndroidUtils

/**
 * The device's chat cache: contacts and conversation settings are kept in preferences (by uid), the messages of
 * the conversations seen in this run in memory (Firebase holds them anyway), with the messages being sent.
 */
class RealmHelper private constructor() {

    companion object {
        private const val PREFS = "chat_cache"
        private const val KEY_USERS = "users"
        private const val KEY_CHATS = "chats"
        private val instance = RealmHelper()

        @JvmStatic
        fun getInstance(): RealmHelper = instance
    }

    private val gson = Gson()
    private val messagesByChat = HashMap<String, List<Message>>()
    private val outgoing = HashMap<String, Message>()

    private fun prefs() = AppAndroidUtils.appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun users(): MutableMap<String, User> =
        gson.fromJson(prefs().getString(KEY_USERS, null), object : TypeToken<HashMap<String, User>>() {}.type) ?: HashMap()

    private fun chats(): MutableMap<String, Chat> =
        gson.fromJson(prefs().getString(KEY_CHATS, null), object : TypeToken<HashMap<String, Chat>>() {}.type) ?: HashMap()

    /** Saves or replaces the contact with the same uid. */
    fun saveObjectToRealm(user: User) {
        val users = users()
        users[user.uid ?: user.id ?: ""] = user
        prefs().edit().putString(KEY_USERS, gson.toJson(users)).apply()
    }

    /** The contact whose clinic id is [id]. */
    fun getUserById(id: String?): User? = users().values.firstOrNull { it.id == id }

    /** The contact whose chat uid is [uid]. */
    fun getUser(uid: String?): User? = users()[uid ?: ""]

    fun deleteUserTable() {
        prefs().edit().remove(KEY_USERS).apply()
    }

    fun getChat(uid: String?): Chat? = chats()[uid ?: ""]

    fun setMuted(uid: String?, muted: Boolean) {
        val chats = chats()
        chats[uid ?: ""] = Chat(uid, muted)
        prefs().edit().putString(KEY_CHATS, gson.toJson(chats)).apply()
    }

    /** Keeps the conversation's messages as last read, and opens a chat entry for the contact. */
    fun saveMessages(uid: String?, messages: List<Message>) {
        messagesByChat[uid ?: ""] = messages
        if (getChat(uid) == null) setMuted(uid, false)
    }

    /** The pictures and files shared in the conversation with [uid]. */
    fun getMediaInChat(uid: String?): List<Message>? = messagesByChat[uid ?: ""]?.filter { !it.mediaUrl.isNullOrEmpty() }

    /** Holds a message until ServiceHelper has sent it. */
    fun saveOutgoingMessage(message: Message) {
        outgoing[message.messageId ?: ""] = message
    }

    fun takeOutgoingMessage(messageId: String?): Message? = outgoing.remove(messageId ?: "")
}

package com.soldarel.connect.chat.utils

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.soldarel.connect.util.SharedPreferenceManager

/**
 * The Firebase nodes the chat uses, and the id the signed-in family member chats under.
 */
object FireConstants {
    val usersRef: DatabaseReference
        get() = FirebaseDatabase.getInstance().reference.child("users")

    val messagesRef: DatabaseReference
        get() = FirebaseDatabase.getInstance().reference.child("messages")

    /** The chat registration of the member signed in for chat, or the selected member's own id before that. */
    val myUid: String
        get() = FirebaseAuth.getInstance().currentUser?.uid ?: "patient_" + SharedPreferenceManager.getSelectedChildID()

    /** One conversation per pair of users, whoever starts it. */
    fun chatId(otherUid: String?): String = listOf(myUid, otherUid ?: "").sorted().joinToString("_")
}

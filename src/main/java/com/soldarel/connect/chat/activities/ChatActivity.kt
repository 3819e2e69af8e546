/*
 * Opens the conversation with the contact whose uid arrives as an extra, reading the contact from
 * RealmHelper or building one that holds only the uid. A Firebase value listener on the
 * conversation's node rebuilds the shared messages list on every change. It then saves a copy
 * through RealmHelper, refreshes MessagesAdapter and scrolls to the newest entry. Sending builds a
 * text message and hands its ids to ServiceHelper; the list itself changes only when the listener
 * fires. onDestroy removes the listener from the same node it was added to.
 */
package com.soldarel.connect.chat.activities

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.soldarel.connect.R
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.chat.model.Message
import com.soldarel.connect.chat.model.User
import com.soldarel.connect.chat.utils.FireConstants
import com.soldarel.connect.chat.utils.MessageCreator
import com.soldarel.connect.chat.utils.RealmHelper
import com.soldarel.connect.chat.utils.ServiceHelper
import com.soldarel.connect.util.AppAndroidUtils
import kotlinx.android.synthetic.main.activity_chat.*

/**
 * The conversation with one contact (extra "uid", a cached chat user): the messages, live from Firebase, and a
 * box to send a text. The title opens the contact's details.
 */
class ChatActivity : BaseActivity() {

    private var user = User()
    private val messages = arrayListOf<Message>()
    // Kept so onDestroy can remove exactly this listener; addValueEventListener returns the
    // listener it was given.
    private var listener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        val uid = intent.getStringExtra("uid")
        user = RealmHelper.getInstance().getUser(uid) ?: User().apply { this.uid = uid }
        setUpActivityToolBar(user.userName ?: "")
        findViewById<TextView>(R.id.toolbarTitle)?.setOnClickListener {
            startActivity(android.content.Intent(this, UserDetailsActivity::class.java).putExtra("uid", user.uid))
        }
        // stackFromEnd keeps a short conversation at the bottom, next to the input box.
        recyclerViewMessages.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        recyclerViewMessages.adapter = MessagesAdapter()
        buttonSend.setOnClickListener { sendMessage() }

        // chatId sorts both uids, so users a1 and b2 reach the node a1_b2 from either side.
        listener = FireConstants.messagesRef.child(FireConstants.chatId(user.uid))
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    messages.clear()
                    // Each callback carries the whole node, so the list is cleared and refilled
                    // rather than appended to; null values are dropped.
                    snapshot.children.mapNotNullTo(messages) { it.getValue(Message::class.java) }
                    // A copy is saved, so the next clear() does not change the list given to
                    // saveMessages.
                    RealmHelper.getInstance().saveMessages(user.uid, ArrayList(messages))
                    recyclerViewMessages.adapter?.notifyDataSetChanged()
                    // With five messages this scrolls to position 4, the last one.
                    if (messages.isNotEmpty()) recyclerViewMessages.scrollToPosition(messages.size - 1)
                }

                override fun onCancelled(error: DatabaseError) {
                    AppAndroidUtils.showLongToastMessage(error.message)
                }
            })
    }

    private fun sendMessage() {
        val text = editTextMessage.text.toString().trim()
        if (text.isEmpty()) return
        val message = MessageCreator.Builder(user, Message.TYPE_TEXT).text(text).build()
        ServiceHelper.startNetworkRequest(this, message.messageId, message.chatId)
        editTextMessage.setText("")
    }

    override fun onDestroy() {
        super.onDestroy()
        listener?.let { FireConstants.messagesRef.child(FireConstants.chatId(user.uid)).removeEventListener(it) }
    }

    /** Own messages on the right, the contact's on the left; call alerts are not shown. */
    private inner class MessagesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_chat_message, parent, false)) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val message = messages[position]
            val textView = holder.itemView.findViewById<TextView>(R.id.textViewMessage)
            // Hidden call alerts still count in getItemCount and keep their positions; they just
            // take no space.
            holder.itemView.visibility = if (message.type == Message.TYPE_CALL_ALERT) View.GONE else View.VISIBLE
            textView?.text = message.text ?: message.mediaUrl
            (holder.itemView as LinearLayout).gravity =
                if (message.fromId == FireConstants.myUid) Gravity.END else Gravity.START
        }

        override fun getItemCount(): Int = messages.size
    }
}

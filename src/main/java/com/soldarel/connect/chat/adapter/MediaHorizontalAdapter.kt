/*
 * Binds each message in list to a row whose image Glide loads from its mediaUrl; tapping the row
 * opens WebViewActivity with that URL and the contact's name as the title.
 */
package com.soldarel.connect.chat.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.soldarel.connect.R
import com.soldarel.connect.chat.model.Message
import com.soldarel.connect.chat.model.User

/**
 * A strip of the pictures shared in a conversation with [user]. A tap opens the picture in the in-app viewer.
 */
class MediaHorizontalAdapter(
    private val context: Activity,
    private val list: List<Message>?,
    private val user: User?
) : RecyclerView.Adapter<MediaHorizontalAdapter.MediaViewHolder>() {

    class MediaViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The !! makes imageViewMedia required in the layout; without it, creating the holder
         * throws.
         */
        val imageViewMedia: ImageView = view.findViewById<ImageView>(R.id.imageViewMedia)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewHolder {
        return MediaViewHolder(LayoutInflater.from(context).inflate(R.layout.item_chat_media, parent, false))
    }

    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
        val url = list?.get(position)?.mediaUrl ?: ""
        Glide.with(context).load(url).into(holder.imageViewMedia)
        // The listener is set again on every bind, so a recycled row opens the URL of the message
        // it now shows.
        holder.itemView.setOnClickListener {
            context.startActivity(com.soldarel.connect.activity.WebViewActivity.getIntent(context, url, user?.userName ?: ""))
        }
    }

    /**
     * A null list means no rows, so onBindViewHolder never reads it.
     */
    override fun getItemCount(): Int = list?.size ?: 0
}

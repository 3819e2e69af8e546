/*
 * Builds its whole screen in code: a RecyclerView with a three-column grid of the chat's media
 * messages, read from RealmHelper for the uid extra. Glide loads each cell from its mediaUrl. A
 * null result from RealmHelper shows an empty grid.
 */
package com.soldarel.connect.chat.activities

import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.soldarel.connect.base.BaseActivity
import com.soldarel.connect.chat.utils.RealmHelper

/**
 * The pictures shared in the conversation with the contact of the "uid" extra, in a grid.
 */
class MediaGalleryActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val media = RealmHelper.getInstance().getMediaInChat(intent.getStringExtra("uid")) ?: emptyList()
        // Cells are square and a third of the screen width: on a 1080-pixel-wide screen each is
        // 360 by 360.
        val size = resources.displayMetrics.widthPixels / 3
        val recyclerView = RecyclerView(this)
        recyclerView.layoutManager = GridLayoutManager(this, 3)
        recyclerView.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(ImageView(parent.context).apply {
                    layoutParams = ViewGroup.LayoutParams(size, size)
                    // CENTER_CROP fills each square cell and cuts off whatever overhangs.
                    scaleType = ImageView.ScaleType.CENTER_CROP
                }) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                Glide.with(holder.itemView).load(media[position].mediaUrl).into(holder.itemView as ImageView)
            }

            override fun getItemCount() = media.size
        }
        setContentView(recyclerView)
    }
}

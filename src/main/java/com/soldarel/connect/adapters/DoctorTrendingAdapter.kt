/*
 * Shows trending handouts as rows with a name and a thumbnail, and passes a tapped row's
 * HandoutData to the listener given to the constructor. onBindViewHolder picks the image source in
 * priority order. A non-empty banner comes first. Without a banner, the image comes from the file:
 * a YouTube thumbnail built through getYoutubeThumbnailUrlFromVideoUrl and
 * getYoutubeVideoIdFromUrl, a fixed PDF icon, or the file loaded as an image. A placeholder is
 * shown when both banner and file are empty.
 */
package com.soldarel.connect.adapters

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.soldarel.connect.R
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.model.handouts.HandoutData

import java.util.regex.Matcher
import java.util.regex.Pattern

class DoctorTrendingAdapter(private val itemList: List<HandoutData>, val onListItemClickListener: OnListItemClickListener<HandoutData>) : RecyclerView.Adapter<DoctorTrendingViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DoctorTrendingViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_doctor_trending, parent, false)
        return DoctorTrendingViewHolder(v)
    }

    override fun onBindViewHolder(holder: DoctorTrendingViewHolder, position: Int) {
        val model = itemList[position]
        holder.textViewName.text = model.name

        // The banner wins whenever it is non-empty, so this branch runs only when there is no
        // banner but there is a file.
        if (model.banner.isNullOrEmpty() && !model.file.isNullOrEmpty()) {
            if (model.file?.contains("youtube") == true) {
                Glide.with(holder.itemView.context).load(getYoutubeThumbnailUrlFromVideoUrl(model.file
                        ?: "")).into(holder.imageViewPic)
            } else {
                if (model.handout_type == "PDF") {
                    Glide.with(holder.itemView.context).load(R.drawable.icon_pdf_thumbnail).into(holder.imageViewPic)
                } else {
                    // Any handout_type other than "PDF" is handed to Glide as an image address.
                    Glide.with(holder.itemView.context).load(model.file).into(holder.imageViewPic)
                }

            }
        } else {
            // Reached when the banner is non-empty or when banner and file are both empty.
            if (model.banner.isNullOrEmpty() && model.file.isNullOrEmpty()) {
                Glide.with(holder.itemView.context).load(R.drawable.image_placeholder).into(holder.imageViewPic)
            } else {
                Glide.with(holder.itemView.context).load(model.banner).into(holder.imageViewPic)
            }
        }

        holder.itemView.setOnClickListener {
            onListItemClickListener.onListItemClick(model)
        }
    }

    fun getYoutubeThumbnailUrlFromVideoUrl(videoUrl: String): String {
        // If no id is found, the null is interpolated into the URL as the text "null".
        return "http://img.youtube.com/vi/${getYoutubeVideoIdFromUrl(videoUrl)}/0.jpg"
    }

    fun getYoutubeVideoIdFromUrl(inUrl: String): String? {
        var inUrl = inUrl
        // This suffix is stripped first so that a watch URL carrying it does not match the
        // youtu.be test below and get cut at its last slash.
        inUrl = inUrl.replace("&feature=youtu.be", "")
        if (inUrl.toLowerCase().contains("youtu.be")) {
            return inUrl.substring(inUrl.lastIndexOf("/") + 1)
        }
        // The video id follows "watch?v=", "/videos/" or "embed/"
        val pattern = "(?<=watch\\?v=|/videos/|embed\\/)[^#\\&\\?]*"
        val compiledPattern: Pattern = Pattern.compile(pattern)
        val matcher: Matcher = compiledPattern.matcher(inUrl)
        return if (matcher.find()) {
            matcher.group()
        } else {
            null
        }
    }


    override fun getItemCount(): Int {
        return itemList.size
    }
}

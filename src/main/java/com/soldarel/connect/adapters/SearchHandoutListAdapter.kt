/*
 * Shows handout search results as cards with a title, a category, a banner, like and favourite
 * checkboxes, and share and delete buttons. onCreateViewHolder inflates item_search_handout, and
 * SearchHandoutViewHolder finds the row's views once. onBindViewHolder fills those views from the
 * item at the given position. It also sends taps and checkbox changes to
 * OnSeparateHandoutItemClickListener, mostly as a pair of the position and the item. The adapter
 * only reads the list and never changes it.
 */
package com.soldarel.connect.adapters

import android.app.Activity
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.soldarel.connect.R
import com.soldarel.connect.interfaces.OnSeparateHandoutItemClickListener
import com.soldarel.connect.model.handouts.HandoutData
import com.soldarel.connect.util.AppAndroidUtils

class SearchHandoutListAdapter(
    private val list: List<HandoutData>,
    private val context: Activity,
    private val onHandoutClickListener: OnSeparateHandoutItemClickListener
) :
    RecyclerView.Adapter<SearchHandoutViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchHandoutViewHolder {
        return SearchHandoutViewHolder(
            LayoutInflater.from(context)
                .inflate(R.layout.item_search_handout, parent, false)
        )
    }

    override fun onBindViewHolder(holder: SearchHandoutViewHolder, position: Int) {
        val handout = list[position]
        holder.apply {
            textViewHandoutTitle.text = handout.name
            textViewHandoutCategory.text = handout.category_name
            // A null or empty banner loads the placeholder drawable directly. Otherwise the banner
            // is centre-cropped, and the thumbnail icon shows while it loads and if it fails.
            if (TextUtils.isEmpty(handout.banner)) {
                Glide.with(context).load(com.soldarel.connect.R.drawable.image_placeholder)
                    .into(imageViewHandout)
            } else {
                Glide.with(context).load(handout.banner).apply(
                    RequestOptions().centerCrop()
                        .placeholder(com.soldarel.connect.R.drawable.icon_photo_thumbnail)
                        .error(com.soldarel.connect.R.drawable.icon_photo_thumbnail)
                ).into(imageViewHandout)
            }

            // Drop listeners of a recycled row so restoring the state does not report a change
            checkboxLike.setOnCheckedChangeListener(null)
            checkboxFavourite.setOnCheckedChangeListener(null)
            // A null flag in the model counts as unchecked.
            checkboxLike.isChecked = handout.mark_as_liked ?: false
            checkboxFavourite.isChecked = handout.mark_as_favourite ?: false

            // INVISIBLE rather than GONE, so the row keeps the button's space and its layout does
            // not shift between rows.
            if (TextUtils.isEmpty(handout.shareable_link))
                buttonShare.visibility = View.INVISIBLE
            else
                buttonShare.visibility = View.VISIBLE

            buttonShare.setOnClickListener {
                AppAndroidUtils.shareLink(
                    context,
                    handout.shareable_link ?: ""
                )
            }

            imageButtonDeleteCard.setOnClickListener {
                // The position is captured when the row is bound, so the callback gets the index
                // from that bind.
                onHandoutClickListener.onDeleteHandoutCard(Pair(position, list[position]))
            }


            // The change listeners are attached only after the checked states above are set, so
            // restoring a row's state never triggers a like or favourite callback.
            checkboxFavourite.setOnCheckedChangeListener { _, isChecked ->
                onHandoutClickListener.onClickOfFavouriteButton(
                    isChecked,
                    Pair(position, list[position])
                )
            }

            checkboxLike.setOnCheckedChangeListener { _, isChecked ->
                onHandoutClickListener.onClickOfLikeButton(
                    isChecked,
                    Pair(position, list[position])
                )
            }

            cardViewHandout.setOnClickListener {
                onHandoutClickListener.onSeparateHandoutItemClick(list[position])
            }

        }

    }

    override fun getItemCount(): Int = list.size

}

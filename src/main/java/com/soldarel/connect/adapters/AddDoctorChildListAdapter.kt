/*
 * Shows a row of children as circular pictures with first names, and reports the position of a
 * tapped picture to the listener passed in. Each bind checks lastSelectedPosition to choose the
 * border colour, loads the photo through Glide, and shortens the name. A tap records the position
 * in lastSelectedPosition, so the next bind of that row draws the selected border.
 */
package com.soldarel.connect.adapters

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.soldarel.connect.R
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.model.dashboard.Children

class AddDoctorChildListAdapter : RecyclerView.Adapter<AddDoctorChildViewHolder> {
    private val childrenList: List<Children>
    val context: Context
    val onListItemClickListener: OnListItemClickListener<Int>

    constructor(
        childrenList: List<Children>,
        context: Context,
        onListItemClickListener: OnListItemClickListener<Int>
    ) {
        this.childrenList = childrenList
        this.context = context
        this.onListItemClickListener = onListItemClickListener
    }


    /**
     * A value of -1 means no child is chosen, so every row starts with a transparent border.
     */
    private var lastSelectedPosition = -1
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddDoctorChildViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.item_select_child_add_doctor, parent, false)
        return AddDoctorChildViewHolder(view)
    }

    override fun onBindViewHolder(holder: AddDoctorChildViewHolder, position: Int) {

        if (lastSelectedPosition == position) {
            holder.imageViewChildPic.borderColor = ContextCompat.getColor(context, R.color.true_green)
        }
         else {
            holder.imageViewChildPic.borderColor = ContextCompat.getColor(context, android.R.color.transparent)
        }
        // A null or empty profile_image loads only placeHolderImage. Otherwise placeHolderImage is
        // also used as the placeholder and error image, so it must be non-null there, or the !!
        // throws.
        if (TextUtils.isEmpty(childrenList[position].profile_image)) {
            Glide.with(context).load(childrenList[position].placeHolderImage).into(holder.imageViewChildPic)
        } else {
            Glide.with(context)
                    .load(childrenList[position].profile_image)
                    .apply(RequestOptions().placeholder(childrenList[position].placeHolderImage!!).error(childrenList[position].placeHolderImage!!))
                    .into(holder.imageViewChildPic)
        }
        holder.imageViewChildPic.setCircleBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent))
        //Set the Name
        val splitName = childrenList[position].name?.split(" ")
        // Only a name that splits into exactly two parts is shortened. For example, "Asha Rao"
        // shows "Asha", while "Asha K Rao" shows in full. A null name falls through to the empty
        // string below.
        val name = if (splitName?.size == 2) {
            splitName.get(0)
        } else {
            childrenList[position].name
        }
        holder.textViewChildName.text = name ?: ""
        // The lambda captures the bind-time position, which is both stored and passed to the
        // listener.
        holder.imageViewChildPic.setOnClickListener {
            lastSelectedPosition = position
            onListItemClickListener.onListItemClick(position)
        }
    }

    override fun getItemCount(): Int {
        return childrenList.size
    }
}

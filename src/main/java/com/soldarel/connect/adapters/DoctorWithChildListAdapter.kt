/*
 * Lists a doctor's children with a name and a picture, and reports the tapped row's position to
 * the hosting context. Each row's fallback icon comes from AppAndroidUtils, based on the child's
 * gender and relation. A remote profile image replaces that icon when present.
 */
package com.soldarel.connect.adapters

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.soldarel.connect.R
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.model.dashboard.Children
import com.soldarel.connect.util.AppAndroidUtils

class DoctorWithChildListAdapter(private val childrenList: List<Children>, val context: Context) : RecyclerView.Adapter<ChildViewHolder>() {
    private lateinit var onListItemClickListener: OnListItemClickListener<Int>

    init {
        // Precondition: the context passed in must implement OnListItemClickListener, otherwise
        // construction fails with a ClassCastException.
        onListItemClickListener = context as OnListItemClickListener<Int>
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChildViewHolder {
        val v = LayoutInflater.from(context).inflate(R.layout.item_doctor_with_child, parent, false)
        return  ChildViewHolder(v)
    }

    override fun getItemCount(): Int {
        return childrenList.size
    }

    override fun onBindViewHolder(holder: ChildViewHolder, position: Int) {
        holder.textViewChildName.text = childrenList[position].name

        // Only the relation of the first child_parent entry is used. A null or empty list falls
        // back to "None of above".
        val relation: String = if (childrenList[position].child_parent != null && !childrenList[position].child_parent.isNullOrEmpty()) {
            childrenList[position].child_parent!![0].relation
        } else {
            "None of above"
        }

        val image: Int = AppAndroidUtils.getRandomIconForChild(childrenList[position].gender, relation)

        // Without a profile image, the icon is shown circle-cropped. With one, the icon serves as
        // placeholder and error fallback, and the loaded image is not cropped.
        if (TextUtils.isEmpty(childrenList[position].profile_image)) {
            Glide.with(context)
                    .load(image)
                    .apply(RequestOptions().circleCrop())
                    .into(holder.imageViewChildPic)
        } else {
            Glide.with(context)
                    .load(childrenList[position].profile_image)
                    .apply(RequestOptions().placeholder(image).error(image))
                    .into(holder.imageViewChildPic)
        }

        holder.itemView.setOnClickListener {
            // The position reported is the one captured when this row was bound.
            onListItemClickListener.onListItemClick(position)
        }
    }

}

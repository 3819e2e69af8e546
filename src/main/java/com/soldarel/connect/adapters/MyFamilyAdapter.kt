/*
 * Lists children, each row showing a name, an optional relation label and a picture. The picture
 * falls back to an icon from AppAndroidUtils.getRandomIconForChild, chosen by gender and relation.
 * That icon is used when there is no profile image, and as placeholder and error image while one
 * loads. Two tap targets report the same child with different type strings: the whole row sends
 * "doctor" and the barcode text sends "patient".
 */
package com.soldarel.connect.adapters

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.soldarel.connect.R
import com.soldarel.connect.interfaces.OnListItemClickTypeListener
import com.soldarel.connect.model.dashboard.Children
import com.soldarel.connect.util.AppAndroidUtils
import androidx.recyclerview.widget.RecyclerView

class MyFamilyAdapter(
    private val childrenList: List<Children>,
    private val mListener: OnListItemClickTypeListener<Children>
) :
    RecyclerView.Adapter<MyFamilyViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyFamilyViewHolder {
        return MyFamilyViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.row_my_family, parent, false)
        )
    }

    override fun onBindViewHolder(holder: MyFamilyViewHolder, position: Int) {
        holder.textViewChildName.text = childrenList[position].name
        // Only the first child_parent entry is used; its relation shows in parentheses with
        // spaces, e.g. " (Mother) ", and is blank when the list is null or empty or the relation
        // is "None of above".
        if (childrenList[position].child_parent != null && !childrenList[position].child_parent!!.isNullOrEmpty() && childrenList[position].child_parent!![0].relation != "None of above") {
            holder.textViewRelation.text = " (${childrenList[position].child_parent!![0].relation}) "
        } else {
            holder.textViewRelation.text = ""
        }
        // A null or empty child_parent list is passed as "None of above", the same value that
        // blanks the relation label.
        var defaultIcon = AppAndroidUtils.getRandomIconForChild(childrenList[position].gender,
            if (childrenList[position].child_parent.isNullOrEmpty()) "None of above" else childrenList[position].child_parent!![0].relation
        )
        if (TextUtils.isEmpty(childrenList[position].profile_image)) {
            Glide.with(holder.itemView.context).load(defaultIcon).apply(RequestOptions().circleCrop()).into(holder.imageViewChildPic)

        } else {
            Glide.with(
                holder.itemView.context
            )
                .load(childrenList[position].profile_image)
                .apply(RequestOptions().placeholder(defaultIcon).error(defaultIcon))
                .into(holder.imageViewChildPic)
        }

        holder.itemView.setOnClickListener {
            mListener.onListItemClick(childrenList[position], "doctor")
        }
        holder.textViewBarcode.setOnClickListener {
            mListener.onListItemClick(childrenList[position], "patient")
        }
    }

    override fun getItemCount(): Int {
        return childrenList.size
    }
}

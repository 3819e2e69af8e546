/*
 * Renders the dashboard's children as circular tiles inflated from item_dashboard_child. An item
 * whose aadhaar_no is "Empty" becomes an "Add" tile. Other children show a profile image, or a
 * generated icon when none is set, plus a shortened name. A tap first stores the tapped child's
 * name and id through SharedPreferenceManager, then passes the row position to the
 * OnChildListItemClickListener.
 */
package com.soldarel.connect.adapters

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.soldarel.connect.R
import com.soldarel.connect.interfaces.OnChildListItemClickListener
import com.soldarel.connect.model.dashboard.Children
import com.soldarel.connect.util.AppAndroidUtils
import com.soldarel.connect.util.SharedPreferenceManager

/**
 * <h1>Dashboard Child List Adapter</h1>
 */
class DashboardChildListAdapter(
    private val childrenList: List<Children>,
    private val mListener: OnChildListItemClickListener,
) : RecyclerView.Adapter<ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_dashboard_child, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // The literal "Empty" marks the add tile. It gets a plus icon on a blue circle and the
        // "add" string instead of the child's data.
        if (childrenList[position].aadhaar_no == "Empty") {
            Glide.with(holder.itemView.context).load(R.drawable.icon_add)
                .into(holder.imageViewChildPic)
            holder.imageViewChildPic.setCircleBackgroundColor(
                ContextCompat.getColor(
                    holder.itemView.context,
                    R.color.blue
                )
            )
            holder.textViewChildName.text =
                holder.itemView.context.getString(R.string.add)
        } else {

            if (TextUtils.isEmpty(childrenList[position].profile_image)) {

                // The icon comes from the child's gender and the first parent's relation. When the
                // parent list is null or empty, "None of above" is used as the relation.
                val iconId = if (childrenList[position].child_parent.isNullOrEmpty()) {
                    AppAndroidUtils.getRandomIconForChild(childrenList[position].gender, "None of above")
                } else {
                    AppAndroidUtils.getRandomIconForChild(childrenList[position].gender, childrenList[position].child_parent!![0].relation)
                }

                Glide.with(holder.itemView.context).load(iconId)
                    .into(holder.imageViewChildPic)
            } else {

                Glide.with(holder.itemView.context).load(childrenList[position].profile_image)
                    .apply(
                        RequestOptions().placeholder(R.drawable.ic_user_default)
                            .error(R.drawable.ic_user_default)
                    )
                    .into(holder.imageViewChildPic)
            }

            // This clears the blue circle background that the add tile sets. Holders are recycled
            // between rows, so a child tile could otherwise keep the add tile's colour.
            holder.imageViewChildPic.setCircleBackgroundColor(
                ContextCompat.getColor(holder.itemView.context, android.R.color.transparent)
            )
            // Only a name of exactly two words is shortened. "Asha Rao" shows "Asha", while "Asha"
            // or "Asha K Rao" show in full, and a null name shows as empty.
            val splitName = childrenList[position].name.orEmpty().split(" ").toList()
            holder.textViewChildName.text =
                if (splitName.size == 2) splitName.first() else childrenList[position].name.orEmpty()
        }

        // The "Add" tile reports its position too. The listener must tell it apart by its item.
        // The tapped row's child is stored as the selected one.
        holder.itemView.setOnClickListener {
            SharedPreferenceManager.setSelectedChildName(
                childrenList[position].name.orEmpty(),
                childrenList[position].id.orEmpty()
            )
            mListener.onListItemClickListener(position)
        }
    }

    override fun getItemCount(): Int {
        return childrenList.size
    }
}

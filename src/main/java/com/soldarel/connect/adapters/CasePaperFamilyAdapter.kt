/*
 * Lists family members for a case paper with picture, name, email and mobile number, and reports
 * the tapped position to the listener. Name and email rows are hidden when empty.
 */
package com.soldarel.connect.adapters

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.soldarel.connect.R
import com.soldarel.connect.interfaces.OnListItemClickListener
import com.soldarel.connect.model.dashboard.ChildParent

/**
 * Adapter to show the family members for the case paper
 **/
class CasePaperFamilyAdapter(
    private val familyMemberList: List<ChildParent>,
    listener: OnListItemClickListener<Int>,
    private val context: Context
) : RecyclerView.Adapter<CasePaperFamilyViewHolder>() {

    /**
     * The listener is kept from the constructor argument and used only by the row click handler.
     */
    private val onListItemClickListener: OnListItemClickListener<Int> = listener

    //Set the UI
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CasePaperFamilyViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_case_paper_family, parent, false)
        return CasePaperFamilyViewHolder(view)
    }

    //Bind the family member details
    override fun onBindViewHolder(holder: CasePaperFamilyViewHolder, position: Int) {

        holder.textViewName.text = familyMemberList[position].name
        // A null or empty name hides the name view; otherwise the view is made visible again.
        if (familyMemberList[position].name.isNullOrEmpty()){
            holder.textViewName.visibility = View.GONE
        }else{
            holder.textViewName.text = familyMemberList[position].name
            holder.textViewName.visibility = View.VISIBLE
        }
        holder.textViewRelation.text = "(${familyMemberList[position].relation})"
        holder.textViewRelation.visibility = View.GONE
        holder.textViewEmailId.text = familyMemberList[position].email
        holder.textViewMobNumber.text = familyMemberList[position].mobile
        // The email is hidden when null or empty. The mobile number is always shown as given.
        if (TextUtils.isEmpty(familyMemberList[position].email)){
            holder.textViewEmailId.visibility = View.GONE
        }else{
            holder.textViewEmailId.visibility = View.VISIBLE
        }
        // The default user icon is shown while loading and if the load fails.
        Glide.with(context).load(familyMemberList[position].profile_image).apply(RequestOptions().placeholder(R.drawable.ic_user_default).error(R.drawable.ic_user_default)).into(holder.imageViewProfilePic)
        // On item click listener
        holder.itemView.setOnClickListener {
            // Only the position is reported, so the listener must look up the member in its own
            // copy of the list.
            onListItemClickListener.onListItemClick(position)
        }
    }

    //Return the size of the list
    override fun getItemCount(): Int {
        return familyMemberList.size
    }
}

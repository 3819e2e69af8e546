/*
 * Supplies rows of child names and mobile numbers to an ArrayAdapter, reusing inflated rows
 * through a ViewHolder stored in each view's tag. The signed-in user's data is read once, at
 * construction, and serves as the fallback mobile number. Tapping a row reports that child,
 * together with the type string given at construction, to GetChildNameDataCallback.
 */
package com.soldarel.connect.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.soldarel.connect.model.dashboard.Children
import com.soldarel.connect.model.user.Data
import com.soldarel.connect.util.SharedPreferenceManager

class SearchPatientAdapter(
    private val mContext: Context,
    resource: Int,
    private val list: List<Children>,
    private val getChildNameDataCallback: GetChildNameDataCallback,
    private val type: String
) : ArrayAdapter<Children>(mContext, resource, list) {

    class ViewHolder {
        var textViewName: TextView? = null
        var textViewMobile: TextView? = null
    }

    /**
     * Replaced in init, so the default Data() is held only until construction finishes.
     */
    private var userData: Data = Data()

    init {
        userData = SharedPreferenceManager.getUserInfo(mContext)
    }

    interface GetChildNameDataCallback {
        fun itemSelected(patient: Children?, type: String)
    }

    /**
     * Count and item both come from the constructor's list, so they stay consistent with each
     * other.
     */
    override fun getCount(): Int = list.size

    override fun getItem(position: Int): Children? {
        return list[position]
    }

    override fun getView(
        position: Int,
        mConvertView: View?,
        parent: ViewGroup
    ): View? {

        var convertView = mConvertView
        val holder: ViewHolder?

        if (convertView == null) {
            holder = ViewHolder()
            // Inflated with no parent, so the layout params set on the row's root in XML are not
            // applied.
            convertView =
                LayoutInflater.from(context).inflate(
                    com.soldarel.connect.R.layout.row_search_patient,
                    null
                )

            holder.textViewName =
                convertView.findViewById(com.soldarel.connect.R.id.textViewName)
            holder.textViewMobile =
                convertView.findViewById(com.soldarel.connect.R.id.textViewMobile)

            convertView.tag = holder
        } else {
            // A recycled view carries the holder that was stored in its tag when it was first
            // inflated.
            holder = convertView.tag as ViewHolder
        }

        val item = getItem(position)

        holder?.textViewName?.text = item?.name
        // Children without their own number show the account holder's mobile
        if (item?.child_mobile.isNullOrEmpty()) {
            holder?.textViewMobile?.text = userData.mobile
        } else {
            holder?.textViewMobile?.text = item?.child_mobile
        }

        // A new listener is set on every call, replacing the one left from the view's previous
        // position.
        convertView?.setOnClickListener {
            getChildNameDataCallback.itemSelected(item, type)
        }

        return convertView
    }

}

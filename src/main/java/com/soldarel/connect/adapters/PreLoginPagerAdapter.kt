/*
 * Feeds a ViewPager with pages built from a list of PreLogin items, each showing an image, an
 * optional title and a description. instantiateItem adds the inflated view to the container and
 * returns that view as the page key, which isViewFromObject matches and destroyItem removes.
 */
package com.soldarel.connect.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.soldarel.connect.R
import com.soldarel.connect.model.other.PreLogin

class PreLoginPagerAdapter(private val list: List<PreLogin>) : PagerAdapter() {

    override fun isViewFromObject(view: View, any: Any): Boolean {
        // The key returned by instantiateItem is the page view itself, so comparing the two is the
        // whole test.
        return view == any
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(container.context)
            .inflate(R.layout.row_pre_login, container, false)
        val data: PreLogin = list[position]
        val relativeLayout: RelativeLayout = view.findViewById(R.id.relativeLayout)
        val imageViewImage: ImageView = view.findViewById(R.id.imageViewImage)

        val textViewDescription: TextView =
            view.findViewById(com.soldarel.connect.cuddles.care.R.id.textViewDescription)
        val textViewTitle: TextView =
            view.findViewById(com.soldarel.connect.cuddles.care.R.id.textViewTitle)

        // A null or empty title collapses the title view with GONE so it takes no layout space.
        if (data.title.isNullOrEmpty())
            textViewTitle.visibility = View.GONE
        else {
            textViewTitle.text = data.title
            textViewTitle.visibility = View.VISIBLE
        }
        imageViewImage.background = data.drawable
        textViewDescription.text = data.description

        container.addView(view)
        return view
    }

    override fun destroyItem(parent: ViewGroup, position: Int, any: Any) {
        parent.removeView(any as View)
    }

    /**
     * POSITION_NONE makes the pager treat every page as changed on notifyDataSetChanged, so all
     * pages are destroyed and rebuilt.
     */
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }
}

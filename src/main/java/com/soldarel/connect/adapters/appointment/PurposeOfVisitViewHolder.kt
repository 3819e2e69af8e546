/*
 * Caches the radio button of a visit-purpose row so binding a recycled row skips the view lookup.
 */
package com.soldarel.connect.adapters.appointment

import android.view.View
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import com.soldarel.connect.R

class PurposeOfVisitViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val buttonName: RadioButton = view.findViewById(R.id.buttonName)
}

package com.soldarel.connect.interfaces

import com.soldarel.connect.model.handouts.HandoutData

/**
 * Actions on a handout card: open, delete, like and favourite. The Int of each pair is the row's
 * adapter position.
 */
interface OnSeparateHandoutItemClickListener {
    fun onSeparateHandoutItemClick(item: HandoutData)
    fun onDeleteHandoutCard(item: Pair<Int, HandoutData>)
    fun onClickOfLikeButton(isChecked: Boolean, item: Pair<Int, HandoutData>)
    fun onClickOfFavouriteButton(isChecked: Boolean, item: Pair<Int, HandoutData>)
}

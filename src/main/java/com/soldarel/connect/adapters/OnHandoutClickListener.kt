package com.soldarel.connect.adapters

import com.soldarel.connect.model.handouts.HandoutData

/**
 * Tap on a handout card.
 */
interface OnHandoutClickListener {
    fun onHandoutClick(item: HandoutData)
}

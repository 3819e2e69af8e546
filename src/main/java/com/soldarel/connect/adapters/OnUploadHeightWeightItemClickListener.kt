package com.soldarel.connect.adapters

import com.soldarel.connect.model.graph.Anthropometry

/**
 * Edit and delete actions on a recorded measurement row.
 */
interface OnUploadHeightWeightItemClickListener {
    fun onEditClick(anthropometry: Anthropometry)
    fun onDeleteClick(anthropometry: Anthropometry)
}

package com.soldarel.connect.model.milestone

/**
 * A patient's milestones in age order.
 */
class MilestoneListResponse(var milestones: ArrayList<MilestoneData>? = null)

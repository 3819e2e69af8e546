package com.soldarel.connect.model.milestone

/**
 * Answer to adding or editing a milestone.
 */
class AddUpdateMilestoneResponse(var message: String? = null)

package com.soldarel.connect.model.milestone

/**
 * Body of the add and edit milestone calls.
 */
class AddUpdateMilestoneRequest(var milestone: MilestoneRequest? = null)

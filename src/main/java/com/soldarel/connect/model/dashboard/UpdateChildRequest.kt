package com.soldarel.connect.model.dashboard

/**
 * Body of the call that stores a patient's chat user id.
 */
class UpdateChildRequest(var updateChild: UpdateChild? = null)

package com.soldarel.connect.model.dashboard

import com.soldarel.connect.model.user.UserUpdate

/**
 * Body of the update-my-profile call.
 */
class UpdateUserProfile(var user: UserUpdate? = null)

package com.soldarel.connect.model.user

import com.soldarel.connect.model.dashboard.Child

/**
 * Answer to a change-mobile OTP request: a message and the patients under the old and the new
 * number.
 */
class ChangeMobileResponse(
    var message: String? = null,
    var data: ChangeMobileData? = null
) {
    /** The patients under each number. */
    class ChangeMobileData(
        var old_user_children: List<Child>? = null,
        var new_mobile_no_children: List<Child>? = null
    )
}

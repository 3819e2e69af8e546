package com.soldarel.connect.model.dashboard

/**
 * Body of the call that merges one family member into another (the merged one is removed).
 */
class MergeFamilyMemberRequest(
    var keep_child_id: String = "",
    var merge_child_id: String = ""
)

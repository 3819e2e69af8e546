package com.soldarel.connect.model.dashboard

/**
 * The parent's family members with their assigned doctors.
 */
class GetChildrenDetailsResponse(var data: ChildrenData = ChildrenData()) {
    /** The family list. */
    class ChildrenData(var children: ArrayList<Children> = ArrayList())
}

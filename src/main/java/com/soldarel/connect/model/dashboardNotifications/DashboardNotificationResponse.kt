package com.soldarel.connect.model.dashboardNotifications

import com.soldarel.connect.model.dashboard.Children

/**
 * The activity feed and the parent's family members it refers to.
 */
class DashboardNotificationResponse(
    var activities: ArrayList<ActivitiesDashboard>? = null,
    var parent_children: ArrayList<Children>? = null
)

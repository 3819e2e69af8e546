package com.soldarel.connect.model.dashboardNotifications

/**
 * The doctor named on an activity-feed card.
 */
class DoctorDashboard(
    var id: String? = null,
    var name: String? = null,
    var profile_image: String? = null,
    var specialization: String? = null,
    var qualifications: ArrayList<String>? = null,
    var gender: String? = null
)

/*
 * Holds a patient's profile as returned by the patient-info call, with nested membership dates,
 * linked parents and growth-chart settings, and can travel in Android parcels through the CREATOR
 * companion.
 */
package com.soldarel.connect.model.medicalHistory

import com.soldarel.connect.model.JsonCreator
import com.soldarel.connect.model.JsonParcelable
import com.soldarel.connect.model.dashboard.ChildParent

/**
 * A patient's profile ("case paper"): details, linked parents, membership and growth-chart
 * settings.
 */
class GetChildInfoResponse(
    var id: String? = null,
    var name: String? = null,
    var gender: String? = null,
    var dob: String? = null,
    var profile_image: String? = null,
    var child_mobile: String? = null,
    var uid: String? = null,
    var subscription_info: SubscriptionInfo? = null,
    var child_parent: List<ChildParent>? = null,
    var relevant_anthropometical_parameters: List<String>? = null,
    var assigned_chart_type: String? = null
) : JsonParcelable() {

    /** Membership dates. */
    class SubscriptionInfo(
        var joining_date: String? = null,
        var expiry_date: String? = null
    )

    /**
     * Naming the companion CREATOR makes Kotlin emit a static CREATOR field, which Android's
     * Parcelable reading looks up by that exact name, so renaming it breaks unparcelling.
     */
    companion object CREATOR : JsonCreator<GetChildInfoResponse>(GetChildInfoResponse::class.java)
}

package com.soldarel.connect.model.dashboardNotifications

import com.soldarel.connect.model.dashboard.AddressAttributes
import com.soldarel.connect.model.handouts.HandoutData

/**
 * One card of the activity feed (appointment, handout, prescription, invoice, new member, chat, ...).
 */
class ActivitiesDashboard(
    var id: String? = null,
    var child_id: String? = null,
    var resource_id: String? = null,
    var title: String? = null,
    var description: String? = null,
    var created_at: String? = null,
    var updated_at: String? = null,
    var assigned_doctors_count: Int? = null,
    var deleted_handout: Boolean? = null,
    var handout: HandoutData? = null,
    var appointment: Appointment? = null,
    var content: Content? = null
) {
    /** The appointment behind an appointment card. */
    class Appointment(
        var id: Long? = null,
        var purpose_of_visit: String? = null,
        var teleconsultation_payment_link: String? = null,
        var is_ios_doctor_app: Boolean? = null,
        var show_video_consultation_link: String? = null
    )

    /** What the card shows: the doctor, patient, slot, clinic, or the handout / file details. */
    class Content(
        var doctor: DoctorDashboard? = null,
        var child: ContentChild? = null,
        var appointment: AppointmentTimeslot? = null,
        var clinic: ContentClinic? = null,
        var name: String? = null,
        var profile_image: String? = null,
        var gender: String? = null,
        var relationship: String? = null,
        var banner: String? = null,
        var handout_type: String? = null,
        var handout_id: String? = null,
        var slug: String? = null,
        var file: String? = null,
        var shareable_link: String? = null,
        var invoice_file: String? = null
    )

    /** The patient named on a card. */
    class ContentChild(
        var name: String? = null,
        var profile_image: String? = null,
        var gender: String? = null,
        var relationship: String? = null
    )

    /** The clinic of an appointment card. */
    class ContentClinic(
        var name: String? = null,
        var landline: String? = null,
        var address_attributes: AddressAttributes? = null
    )
}

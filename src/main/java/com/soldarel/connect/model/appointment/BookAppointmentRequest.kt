package com.soldarel.connect.model.appointment

/**
 * Body of the book and reschedule appointment calls (times in UTC, as in [Slot]).
 */
class BookAppointmentRequest(
    var doctor_id: String? = null,
    var child_id: String? = null,
    var clinic_id: String? = null,
    var start_time: String? = null,
    var end_time: String? = null,
    var schedule: String? = null,
    var consultation_type: String? = null,
    var purpose_of_visit: String? = null,
    var clinic_service_id: Int? = null,
    var booking_type: String? = null,
    var consultation_fee: String? = null
)

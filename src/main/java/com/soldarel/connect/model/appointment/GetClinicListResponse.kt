package com.soldarel.connect.model.appointment

import com.soldarel.connect.model.JsonCreator
import com.soldarel.connect.model.JsonParcelable

/**
 * A clinic where a doctor consults on the asked date: timings, today's status, its other doctors,
 * working days and the clinic's own purposes of visit.
 */
class GetClinicListResponse(
    var id: String? = null,
    var name: String? = null,
    var logo: String? = null,
    var landline: String? = null,
    var mobile: String? = null,
    var email: String? = null,
    var consultation_time: ConsultationTime? = null,
    var current_status: DoctorCurrentStatus? = null,
    var other_doctors: ArrayList<OtherDoctor>? = null,
    var clinic_working_day: ArrayList<ClinicWorkingDay>? = null,
    var custom_purpose_of_visits: ArrayList<PurposeOfVisit>? = null
) : JsonParcelable() {
    companion object CREATOR : JsonCreator<GetClinicListResponse>(GetClinicListResponse::class.java)
}

package com.soldarel.connect.model.dashboard

/**
 * The clinic's doctors, and the clinic app the account is personalised to.
 */
class ClinicDoctorResponse(
    var personalized_clinic_app: PersonalizedClinicApp? = null,
    var clinic_doctors: List<ClinicDoctor>? = null
) {
    /** The clinic app chosen for the account. */
    class PersonalizedClinicApp(var id: String? = null)
}

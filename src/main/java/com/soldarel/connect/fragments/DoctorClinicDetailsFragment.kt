package com.soldarel.connect.fragments

import com.soldarel.connect.activity.AppointmentTimeSlotActivity

/**
 * A clinic page of the services funnel: as [DoctorWithClinicsFragment], but "Book Now" books the clinic service
 * (arguments "clinic_service_id", "booking_type", "service_fee").
 */
class DoctorClinicDetailsFragment : DoctorWithClinicsFragment() {

    override fun openTimeSlotActivity(session: String) {
        val serviceId = arguments?.getInt("clinic_service_id") ?: 0
        val bookingType = arguments?.getString("booking_type") ?: ""
        val serviceFee = arguments?.getString("service_fee") ?: ""
        startActivity(AppointmentTimeSlotActivity.getIntent(requireActivity(), doctor, child.id ?: "", child.name ?: "",
            selectedDate, clinic.id ?: "", "service", serviceFee, session, clinic.name ?: "", false, clinic,
            serviceId, bookingType))
    }
}

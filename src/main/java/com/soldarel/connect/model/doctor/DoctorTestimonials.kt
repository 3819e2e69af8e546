package com.soldarel.connect.model.doctor

/**
 * A patient's testimonial about a doctor.
 */
class DoctorTestimonials(
    var name: String? = null,
    var description: String? = null
)

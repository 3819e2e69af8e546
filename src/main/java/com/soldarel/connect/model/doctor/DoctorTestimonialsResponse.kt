package com.soldarel.connect.model.doctor

/**
 * A doctor's testimonials.
 */
class DoctorTestimonialsResponse(var result: ArrayList<DoctorTestimonials>? = null)

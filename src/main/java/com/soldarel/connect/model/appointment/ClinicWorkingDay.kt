package com.soldarel.connect.model.appointment

/**
 * One weekday of a clinic's schedule ("Monday" ... "Sunday") and whether its morning and evening
 * sessions are held that day.
 */
class ClinicWorkingDay(
    var day: String? = null,
    var is_morning: Boolean? = null,
    var is_evening: Boolean? = null
)

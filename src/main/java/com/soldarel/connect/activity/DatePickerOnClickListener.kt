/*
 * Click listener that opens a DatePickerDialog seeded from shared mutable year, month and day
 * holders, so each click shows their current values.
 */
package com.soldarel.connect.activity

import android.app.DatePickerDialog
import android.view.View

import java.util.Calendar

import kotlin.jvm.internal.Ref

internal class DatePickerOnClickListener(
    val activity: AppointmentTimeSlotActivity,
    val currentYear: Ref.IntRef,
    val month: Ref.IntRef,
    val day: Ref.IntRef
) : View.OnClickListener {
    override fun onClick(view: View) {
        val datePickerDialog = DatePickerDialog(
            activity, DatePickerDateSetListener(this), currentYear.element, month.element, day.element
        )
        val datePicker = datePickerDialog.datePicker
        val today = Calendar.getInstance()
        // Dates before today cannot be picked, and the dialog reports each pick to
        // DatePickerDateSetListener.
        datePicker.minDate = today.timeInMillis
        datePickerDialog.show()
    }
}

package com.soldarel.connect.activity

import android.app.DatePickerDialog
import android.content.ContextWrapper
import android.widget.DatePicker

/**
 * The date set in DatePickerOnClickListener's dialog goes back into its refs, so the next opening starts there, and
 * becomes the time-slot screen's header date, which reloads its slots. The screen is found from the picker's
 * context, since the click listener keeps it private.
 */
internal class DatePickerDateSetListener(private val clickListener: DatePickerOnClickListener) : DatePickerDialog.OnDateSetListener {
    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        clickListener.currentYear.element = year
        clickListener.month.element = month
        clickListener.day.element = dayOfMonth
        var context = view.context
        while (context !is AppointmentTimeSlotActivity && context is ContextWrapper) {
            context = context.baseContext
        }
        // The picker's month is 0-based; the screen takes it 1-based.
        (context as? AppointmentTimeSlotActivity)?.setHeaderDateAndCallApi(dayOfMonth, month + 1, year)
    }
}

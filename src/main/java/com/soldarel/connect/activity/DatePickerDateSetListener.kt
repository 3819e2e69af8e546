package com.soldarel.connect.activity

import android.app.DatePickerDialog
import android.content.ContextWrapper
import android.widget.DatePicker

/**
 * The date set by DatePickerOnClickListener's dialog becomes the time-slot screen's header date, which reloads
 * its slots. The screen is found from the picker's context, since the click listener keeps it private.
 */
internal class DatePickerDateSetListener(clickListener: DatePickerOnClickListener) : DatePickerDialog.OnDateSetListener {
    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        var context = view.context
        while (context !is AppointmentTimeSlotActivity && context is ContextWrapper) {
            context = context.baseContext
        }
        (context as? AppointmentTimeSlotActivity)?.setHeaderDateAndCallApi(dayOfMonth, month, year)
    }
}

package com.soldarel.connect.activity

import android.app.DatePickerDialog
import android.widget.DatePicker

/**
 * The date set in DatePickerOnClickListener's dialog goes back into its refs, so the next opening starts there, and
 * becomes the time-slot screen's header date, which reloads its slots.
 */
internal class DatePickerDateSetListener(private val clickListener: DatePickerOnClickListener) : DatePickerDialog.OnDateSetListener {
    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        clickListener.currentYear.element = year
        clickListener.month.element = month
        clickListener.day.element = dayOfMonth
        // The picker's month is 0-based; the screen takes it 1-based.
        clickListener.activity.setHeaderDateAndCallApi(dayOfMonth, month + 1, year)
    }
}

package com.soldarel.connect.util

import android.app.Activity
import android.app.DatePickerDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Date helpers of the lab screens: the shown date is "MMM dd, yyyy" in the device's time zone,
 * the server's is a UTC ISO string.
 */
object AppDateTimeUtils {

    private const val DISPLAY_FORMAT = "MMM dd, yyyy"
    private const val UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"

    /** Called with the date picked in [openDatePicker]. */
    interface OnDatePickerDialogListener {
        fun onDateSelectionClick(newTime: Date)
    }

    private fun displayFormat() = SimpleDateFormat(DISPLAY_FORMAT, Locale.getDefault())

    private fun utcFormat(): SimpleDateFormat {
        val format = SimpleDateFormat(UTC_FORMAT, Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format
    }

    fun getCurrentMMMDDYYYYDate(): String = displayFormat().format(Date())

    /** Time of day "HH:mm:ss". */
    fun getCurrentTime(): String = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())

    /**
     * Opens a date picker on oldDateValue ("MMM dd, yyyy"; today when it is not one). Without
     * isForFutureDate, dates after today cannot be picked.
     */
    fun openDatePicker(
        activity: Activity,
        isForFutureDate: Boolean,
        oldDateValue: String,
        onDatePickerDialogListener: OnDatePickerDialogListener
    ) {
        val calendar = Calendar.getInstance()
        try {
            calendar.time = displayFormat().parse(oldDateValue) ?: Date()
        } catch (e: Exception) {
        }
        val dialog = DatePickerDialog(
            activity,
            { _, year, month, dayOfMonth ->
                val picked = Calendar.getInstance()
                picked.set(year, month, dayOfMonth, 0, 0, 0)
                picked.set(Calendar.MILLISECOND, 0)
                onDatePickerDialogListener.onDateSelectionClick(picked.time)
            },
            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)
        )
        if (!isForFutureDate) {
            dialog.datePicker.maxDate = System.currentTimeMillis()
        }
        dialog.show()
    }

    /** "MMM dd, yyyy" (its midnight) as a server UTC string; null when it is not such a date. */
    fun formatMMMDDYYYYInToYYYYMMDDHHMMSSSSS(date: String): String? {
        return try {
            utcFormat().format(displayFormat().parse(date)!!)
        } catch (e: Exception) {
            null
        }
    }

    /** A server UTC string as "MMM dd, yyyy"; "" when it is not one. */
    fun formatDateIntoMMMDDYYYY(date: String?): String {
        val parsed = AppAndroidUtils.getDateObjectFromUTC(date) ?: return ""
        return displayFormat().format(parsed)
    }
}

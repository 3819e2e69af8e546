package com.soldarel.connect.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.text.HtmlCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.soldarel.connect.R
import com.soldarel.connect.model.appointment.ClinicWorkingDay
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * App-wide helpers: screen transitions, keyboard, network checks, dialogs and toasts, sharing, and
 * the date conversions between the server's UTC strings and what the screens show.
 *
 * Server dates are UTC ISO strings ("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); everything shown or picked
 * is in the device's time zone. Functions without a Context use the application context given to
 * [init], which App calls at start.
 */
class AppAndroidUtils {

    /**
     * Same listener as [Companion.OnAlertDialogSelectListener], so callers may name it either
     * `AppAndroidUtils.OnAlertDialogSelectListener` or `AppAndroidUtils.Companion.OnAlertDialogSelectListener`.
     */
    interface OnAlertDialogSelectListener : Companion.OnAlertDialogSelectListener

    /**
     * The weekdays on which a clinic holds a morning or an evening session.
     */
    class WorkingWeekDays(
        var monday: Boolean? = false,
        var tuesday: Boolean? = false,
        var wednesday: Boolean? = false,
        var thursday: Boolean? = false,
        var friday: Boolean? = false,
        var saturday: Boolean? = false,
        var sunday: Boolean? = false
    )

    companion object {

        /** Called when the user confirms an [openAlertDialog]. */
        interface OnAlertDialogSelectListener {
            fun onPositiveButtonClick()
        }

        private const val UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
        private const val HEADER_DATE_FORMAT = "MMM dd yyyy"
        private const val NOTIFICATION_DATE_FORMAT = "dd MMM yyyy, hh:mm a "

        lateinit var appContext: Context
            private set

        /** Keeps the application context for the helpers that take none. */
        fun init(context: Context) {
            appContext = context.applicationContext
        }

        // ---- Screens, keyboard, network ----

        fun startFwdAnimation(activity: Activity?) {
            activity?.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }

        fun startBackAnimation(activity: Activity?) {
            activity?.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        }

        fun hideKeyboard(activity: Activity?) {
            if (activity == null) return
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val view = activity.currentFocus ?: View(activity)
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        /** True when a network is connected; otherwise tells the user so with a toast. */
        fun isNetWorkAvailable(): Boolean {
            val available = isNetWorkAvailableNoMsg()
            if (!available) {
                showLongToastMessage(appContext.getString(R.string.no_internet_connection))
            }
            return available
        }

        fun isNetWorkAvailableNoMsg(): Boolean {
            return NetworkUtilities.isInternet(appContext)
        }

        fun appInstalledOrNot(context: Context, packageName: String): Boolean {
            return try {
                context.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }

        /** Grid columns that fit the screen width, one per 150dp, at least one. */
        fun calculateNoOfColumns(context: Context): Int {
            val metrics = context.resources.displayMetrics
            val dpWidth = metrics.widthPixels / metrics.density
            return (dpWidth / 150).toInt().coerceAtLeast(1)
        }

        // ---- Messages and dialogs ----

        fun showLongToastMessage(message: String?) {
            Toast.makeText(appContext, message ?: "", Toast.LENGTH_LONG).show()
        }

        fun showShortToast(message: String?) {
            Toast.makeText(appContext, message ?: "", Toast.LENGTH_SHORT).show()
        }

        /** A message with a single OK button. */
        fun showNeturalAlertDialog(context: Context?, message: String?) {
            if (context == null) return
            AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(message ?: "")
                .setNeutralButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
                .show()
        }

        fun showNoInternetAlertDialog(context: Context) {
            showNeturalAlertDialog(context, context.getString(R.string.no_internet_connection))
        }

        /**
         * A Yes/No question; Yes calls the listener. A message with HTML tags (e.g. <b>) is shown
         * formatted.
         */
        fun openAlertDialog(
            context: Context,
            title: String,
            message: String,
            listener: OnAlertDialogSelectListener
        ) {
            val text: CharSequence = if (message.contains("<"))
                HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY) else message
            AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(R.string.yes) { dialog, _ ->
                    dialog.dismiss()
                    listener.onPositiveButtonClick()
                }
                .setNegativeButton(R.string.no) { dialog, _ -> dialog.dismiss() }
                .show()
        }

        // ---- Sharing and store ----

        fun shareLink(context: Activity, text: String) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, text)
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.app_name)))
        }

        fun shareApp(activity: Activity?) {
            if (activity == null) return
            shareLink(
                activity,
                activity.getString(R.string.app_name) + " " + playStoreUrl(activity)
            )
        }

        fun sendFeedback(activity: Activity) {
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
            intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " feedback")
            try {
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                showLongToastMessage(e.message)
            }
        }

        /** Opens the app's store page, in the store app when there is one, else in the browser. */
        fun rateApp(activity: Activity) {
            try {
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName))
                )
            } catch (e: ActivityNotFoundException) {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUrl(activity))))
            }
        }

        private fun playStoreUrl(context: Context): String {
            return "https://play.google.com/store/apps/details?id=" + context.packageName
        }

        // ---- Texts ----

        fun getDoctorNameWithDr(name: String?): String {
            if (name.isNullOrBlank()) return ""
            return if (name.trim().startsWith("Dr", true)) name.trim() else "Dr. " + name.trim()
        }

        fun convertStringArrayListToCommaSeparatedString(list: List<String?>?): String {
            return list.orEmpty().filter { !it.isNullOrBlank() }.joinToString(", ")
        }

        /** Two digits, zero-padded: 3 gives "03". */
        fun checkDigit(number: Int): String {
            return if (number in 0..9) "0$number" else number.toString()
        }

        /** The relations a family member can have with the account holder. */
        fun getRelationList(): MutableList<String> {
            return mutableListOf(
                "Self", "Son", "Daughter", "Father", "Mother", "Husband", "Wife", "Brother",
                "Sister", "Grandson", "Granddaughter", "Grandfather", "Grandmother", "None of above"
            )
        }

        /**
         * The default picture of a family member: a grown-up for the adult relations, a child
         * otherwise, by gender.
         */
        fun getRandomIconForChild(gender: String?, relation: String?): Int {
            val male = gender.equals("male", true)
            val adult = relation in listOf(
                "Self", "Father", "Mother", "Husband", "Wife", "Grandfather", "Grandmother"
            )
            return when {
                adult && male -> R.drawable.ic_adult_male
                adult -> R.drawable.ic_adult_female
                male -> R.drawable.ic_child_boy
                else -> R.drawable.ic_child_girl
            }
        }

        /** Loads a member's photo, or the default picture for the gender and relation. */
        fun setChildImage(
            context: Context?,
            imageUrl: String,
            gender: String,
            relation: String,
            imageView: ImageView?
        ) {
            if (context == null || imageView == null) return
            val icon = getRandomIconForChild(gender, relation)
            if (imageUrl.isEmpty()) {
                Glide.with(context).load(icon).into(imageView)
            } else {
                Glide.with(context).load(imageUrl)
                    .apply(RequestOptions().placeholder(icon).error(icon))
                    .into(imageView)
            }
        }

        // ---- Clinic schedule ----

        /** Short names of the days with a morning (or, with isEvening, an evening) session. */
        fun getClinicWorkingDays(days: List<ClinicWorkingDay>, isEvening: Boolean): String {
            return days.filter { (if (isEvening) it.is_evening else it.is_morning) == true }
                .mapNotNull { it.day?.take(3) }
                .joinToString(", ")
        }

        fun getClinicWorkingDaysAll(days: List<ClinicWorkingDay>): WorkingWeekDays {
            val result = WorkingWeekDays()
            for (day in days) {
                if (day.is_morning != true && day.is_evening != true) continue
                when (day.day?.lowercase(Locale.ENGLISH)?.take(3)) {
                    "mon" -> result.monday = true
                    "tue" -> result.tuesday = true
                    "wed" -> result.wednesday = true
                    "thu" -> result.thursday = true
                    "fri" -> result.friday = true
                    "sat" -> result.saturday = true
                    "sun" -> result.sunday = true
                }
            }
            return result
        }

        // ---- Dates ----

        private fun utcFormat(pattern: String): SimpleDateFormat {
            val format = SimpleDateFormat(pattern, Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            return format
        }

        private fun localFormat(pattern: String): SimpleDateFormat {
            return SimpleDateFormat(pattern, Locale.getDefault())
        }

        /** Parses a server UTC string (with or without milliseconds, or a bare yyyy-MM-dd). */
        private fun parseUTC(utc: String?): Date? {
            if (utc.isNullOrBlank()) return null
            for (pattern in listOf(UTC_FORMAT, "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd")) {
                try {
                    return utcFormat(pattern).parse(utc)
                } catch (e: Exception) {
                }
            }
            return null
        }

        private fun formatUTC(utc: String?, pattern: String): String {
            val date = parseUTC(utc) ?: return ""
            return localFormat(pattern).format(date)
        }

        private fun parseLocal(text: String?, pattern: String): Date? {
            if (text.isNullOrBlank()) return null
            return try {
                localFormat(pattern).parse(text.trim())
            } catch (e: Exception) {
                null
            }
        }

        fun getDateObjectFromUTC(utc: String?): Date? = parseUTC(utc)

        @JvmName("getDateObjectFromUTCExt")
        fun String.getDateObjectFromUTC(): Date? = parseUTC(this)

        /** A picked local date "yyyy-MM-dd" (its midnight) as a server UTC string. */
        fun getUTCDateFromyyyyMMdd(date: String?): String {
            val parsed = parseLocal(date, "yyyy-MM-dd") ?: return ""
            return utcFormat(UTC_FORMAT).format(parsed)
        }

        @JvmName("getUTCDateFromyyyyMMddExt")
        fun String.getUTCDateFromyyyyMMdd(): String = getUTCDateFromyyyyMMdd(this)

        /** A local "yyyy-MM-dd HH:mm:ss" as a server UTC string. */
        fun getUTCDateFromyyyyMMddTHHMMSS(dateTime: String?): String {
            val parsed = parseLocal(dateTime, "yyyy-MM-dd HH:mm:ss") ?: return ""
            return utcFormat(UTC_FORMAT).format(parsed)
        }

        /** "dd MMM yyyy", e.g. "05 Mar 2021". */
        fun getDateFromUTC(utc: String?): String = formatUTC(utc, "dd MMM yyyy")

        fun getDateFromUTCddMMyyyy(utc: String?): String = formatUTC(utc, "dd/MM/yyyy")

        fun getDateFromUTCyyyyMMdd(utc: String?): String = formatUTC(utc, "yyyy-MM-dd")

        fun getMemberShipDateFromUTC(utc: String?): String = formatUTC(utc, "dd MMM yyyy")

        /** The header date of the booking screens, "MMM dd yyyy". */
        fun getDateMMMddYYYYformatFromUTC(utc: String?): String = formatUTC(utc, HEADER_DATE_FORMAT)

        /** "hh:mm a", e.g. "09:30 AM". */
        fun getTimeFromUTC(utc: String?): String = formatUTC(utc, "hh:mm a")

        fun convertDateInToHHMMA(utc: String?): String = formatUTC(utc, "hh:mm a")

        /** "09:00 AM - 01:00 PM"; empty when either end is missing. */
        fun getStartAndEndTime(start: String?, end: String?): String {
            val from = getTimeFromUTC(start)
            val to = getTimeFromUTC(end)
            return if (from.isEmpty() || to.isEmpty()) "" else "$from - $to"
        }

        /** "dd MMM yyyy, hh:mm a " (with the trailing space the feed adapter parses back). */
        fun getNotificationDateTimeFromUTC(utc: String?): String = formatUTC(utc, NOTIFICATION_DATE_FORMAT)

        fun getCurrentDateTime(): String = localFormat(NOTIFICATION_DATE_FORMAT).format(Date())

        fun convertTimestampIntoDate(millis: Long): String {
            return localFormat("dd MMM yyyy, hh:mm a").format(Date(millis))
        }

        fun getCurrentDateYYYYMMDDHHMMSS(): String = localFormat("yyyy-MM-dd HH:mm:ss").format(Date())

        /** "yyyy-MM-dd" from a day, a 1-based month and a year. */
        fun getDateWithDashSeparator(day: Int, month: Int, year: Int): String {
            return year.toString() + "-" + checkDigit(month) + "-" + checkDigit(day)
        }

        /** "yyyy-MM-dd" from a header date "MMM dd yyyy" (text after it is ignored). */
        fun getDateWithDashSeparator(headerDate: String): String {
            val date = parseLocal(headerDate, HEADER_DATE_FORMAT) ?: return ""
            return localFormat("yyyy-MM-dd").format(date)
        }

        /** The header date "MMM dd yyyy" of a "yyyy-MM-dd". */
        fun getDateMMMddYYYYformat(yyyyMMdd: String?): String {
            val date = parseLocal(yyyyMMdd, "yyyy-MM-dd") ?: return ""
            return localFormat(HEADER_DATE_FORMAT).format(date)
        }

        fun getDateObjFromYYYYmmDDFormat(yyyyMMdd: String?): Date {
            return parseLocal(yyyyMMdd, "yyyy-MM-dd") ?: Date()
        }

        /** The English weekday name ("Monday") of a header date, or "" when it is not one. */
        fun getTodayWeekDay(headerDate: String): String {
            val date = parseLocal(headerDate, HEADER_DATE_FORMAT) ?: return ""
            return SimpleDateFormat("EEEE", Locale.ENGLISH).format(date)
        }

        fun getWeekDayDatesByAddDays(headerDate: String, days: Int): String {
            return addDaysToHeaderDate(headerDate, days)
        }

        fun getWeekDayDatesByMinusDays(headerDate: String, days: Int): String {
            return addDaysToHeaderDate(headerDate, -days)
        }

        private fun addDaysToHeaderDate(headerDate: String, days: Int): String {
            val date = parseLocal(headerDate, HEADER_DATE_FORMAT) ?: return headerDate
            val calendar = Calendar.getInstance()
            calendar.time = date
            calendar.add(Calendar.DAY_OF_MONTH, days)
            return localFormat(HEADER_DATE_FORMAT).format(calendar.time)
        }

        /** Whole years and remaining months from a date (e.g. a birth date) to today. */
        fun calculateAge(date: Date): Pair<Int, Int> = calculateYearsAndMonths(date, Date())

        /** Whole years and remaining months between two dates. */
        fun calculateYearsAndMonths(start: Date, end: Date): Pair<Int, Int> {
            val months = monthsBetween(start, end)
            return Pair(months / 12, months % 12)
        }

        /** Whole months from a UTC birth date to today; 0 when there is none. */
        fun getTotalMonthsFromUTCdate(utc: String?): Int {
            val date = parseUTC(utc) ?: return 0
            return monthsBetween(date, Date())
        }

        private fun monthsBetween(start: Date, end: Date): Int {
            val from = Calendar.getInstance()
            from.time = start
            val to = Calendar.getInstance()
            to.time = end
            var months = (to.get(Calendar.YEAR) - from.get(Calendar.YEAR)) * 12 +
                    to.get(Calendar.MONTH) - from.get(Calendar.MONTH)
            if (to.get(Calendar.DAY_OF_MONTH) < from.get(Calendar.DAY_OF_MONTH)) months--
            return months.coerceAtLeast(0)
        }
    }
}

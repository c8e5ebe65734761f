/*
 * Stateless helpers for input checks and date labels. The three day-labelled formatters share
 * daysAgo, which counts whole days from the local midnight of the given time up to now. A result
 * of 0 picks the today form, 1 the yesterday form, and any other value a dated format. format
 * builds a new SimpleDateFormat in the default locale on each call.
 */
package com.app.gdca.util

import android.content.Context
import android.text.format.DateUtils
import android.util.Patterns
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object Validator {

    /**
     * Whitespace-only input counts as empty, so "  " fails.
     */
    fun validateNameNotNull(value: String): Boolean = value.trim().isNotEmpty()

    /**
     * Trims first, so surrounding spaces do not fail the match; Android's EMAIL_ADDRESS pattern
     * decides the rest.
     */
    fun validateEmail(email: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()

    // "5 minutes ago" within a day, else the date.
    fun getFormattedDate(context: Context, millis: Long): String {
        val now = System.currentTimeMillis()
        // A time in the future gives a negative difference and also takes the relative branch.
        return if (now - millis < DateUtils.DAY_IN_MILLIS)
            DateUtils.getRelativeTimeSpanString(millis, now, DateUtils.MINUTE_IN_MILLIS).toString()
        else DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_ABBREV_MONTH)
    }

    fun getFormattedDateForChatList(context: Context, millis: Long): String = when (daysAgo(millis)) {
        0 -> DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_TIME)
        1 -> "Yesterday"
        else -> DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_NUMERIC_DATE)
    }

    fun getSmsTodayYestFromMilli(millis: Long): String = when (daysAgo(millis)) {
        0 -> format("hh:mm a", millis)
        1 -> "Yesterday " + format("hh:mm a", millis)
        else -> format("dd MMM hh:mm a", millis)
    }

    fun getHeaderDate(millis: Long): String = when (daysAgo(millis)) {
        0 -> "Today"
        1 -> "Yesterday"
        else -> format("dd MMMM yyyy", millis)
    }

    private fun format(pattern: String, millis: Long) = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(millis))

    private fun daysAgo(millis: Long): Int {
        val day = Calendar.getInstance()
        day.timeInMillis = millis
        day.set(Calendar.HOUR_OF_DAY, 0); day.set(Calendar.MINUTE, 0); day.set(Calendar.SECOND, 0); day.set(Calendar.MILLISECOND, 0)
        // Example: a time of 23:00 yesterday read at 01:00 today. Its midnight is 25 hours back,
        // and 25 / 24 = 1, so it is yesterday. Division truncates toward zero, so a future time
        // whose midnight is less than a day ahead also gives 0.
        return ((System.currentTimeMillis() - day.timeInMillis) / DateUtils.DAY_IN_MILLIS).toInt()
    }
}

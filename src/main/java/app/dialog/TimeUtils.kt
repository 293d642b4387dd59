/*
 * Turns millisecond values into text: formatDate and formatTimestamp apply a SimpleDateFormat
 * pattern in the default locale and time zone, returning an empty string if formatting throws,
 * while formatDuration splits a span into clock-style fields.
 */
package app.dialog

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

object TimeUtils {

    fun formatDate(time :Long,format :String): String {
        try {
            val dateFormat = SimpleDateFormat(format, Locale.getDefault())
            return dateFormat.format(Date(time))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }
    fun formatTimestamp(updateDate :Long): String {
        try {
            // The fields are two-digit day, month, year, hour, minute and second joined by
            // underscores.
            val dateFormat = SimpleDateFormat("dd_MM_yy_HH_mm_ss", Locale.getDefault())
            return dateFormat.format(Date(updateDate))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    fun formatDuration(time :Long): String {
        val days = TimeUnit.MILLISECONDS.toDays(time)
        // Whole days are removed and never shown: 90,061,000 ms (1 d 1 h 1 m 1 s) gives 01:01:01.
        var remaining = time - TimeUnit.DAYS.toMillis(days)

        val hours = TimeUnit.MILLISECONDS.toHours(remaining)
        remaining -= TimeUnit.HOURS.toMillis(hours)

        val minutes = TimeUnit.MILLISECONDS.toMinutes(remaining)
        remaining -= TimeUnit.MINUTES.toMillis(minutes)

        val seconds = TimeUnit.MILLISECONDS.toSeconds(remaining)
        var showHours=""
        var showMinutes=""
        var showSeconds=""
        // Zero hours leave showHours empty, which selects the mm:ss form below; 65,000 ms gives
        // 01:05.
        if(hours in 1..9){
            showHours = "0$hours"
        }else if (hours>=10){
            showHours=hours.toString()
        }
        if(minutes in 0..9){
            showMinutes = "0$minutes"
        }else if(minutes>=10){
            showMinutes=minutes.toString()
        }
        if(seconds in 0..9){
            showSeconds = "0$seconds"
        }else if(seconds>=10){
            showSeconds=seconds.toString()
        }
        return if (showHours.isEmpty()) {
            "$showMinutes:$showSeconds"
        } else {
            "$showHours:$showMinutes:$showSeconds"
        }
    }

}

/*
 * Turns epoch timestamps and durations into display strings and compares two instants at minute or
 * day granularity. The comparison helpers read calendar fields in the time zone of the Calendar
 * passed in, while the current-time helpers use Calendar.getInstance. The relative-time formatters
 * sort elapsed seconds into localized string resources. The duration formatters split a count of
 * seconds into hours, minutes and seconds.
 */
package com.miraria.globalmessenger.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.miraria.bravotalk.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Time and duration formatting helpers.
 */
public final class TimeUtils {

    /**
     * Reads each timestamp's fields through the given calendar, leaving it set to time2. It then
     * compares year, month, day, hour and minute in order. Seconds are ignored, so two times in
     * the same minute return false. Example: 10:05:59 versus 10:06:00 returns true.
     */
    public static boolean isEarlierMinute(Calendar calendar, long time1, long time2){
        calendar.setTimeInMillis(time1);
        int year1 = calendar.get(Calendar.YEAR);
        int month1 = calendar.get(Calendar.MONTH);
        int day1 = calendar.get(Calendar.DAY_OF_MONTH);
        int hour1 = calendar.get(Calendar.HOUR_OF_DAY);
        int minute1 = calendar.get(Calendar.MINUTE);

        calendar.setTimeInMillis(time2);
        int year2 = calendar.get(Calendar.YEAR);
        int month2 = calendar.get(Calendar.MONTH);
        int day2 = calendar.get(Calendar.DAY_OF_MONTH);
        int hour2 = calendar.get(Calendar.HOUR_OF_DAY);
        int minute2 = calendar.get(Calendar.MINUTE);

        if(year1 < year2) return true;
        else if(year1 > year2) return false;
        else {
            if(month1 < month2) return true;
            else if(month1 > month2) return false;
            else{
                if(day1 < day2) return true;
                else if(day1 > day2) return false;
                else {
                    if(hour1 < hour2) return true;
                    else if(hour1 > hour2) return false;
                    else{
                        if(minute1 < minute2) return true;
                        else return false;
                    }
                }
            }
        }
    }

    public static String formatClockTime(Context context, long time) {
        Date date = new Date(time);
        String buf = DateFormat.getTimeFormat(context).format(date);
        // The "%s" format returns the localized time string unchanged; only the wrapping differs
        // from formatTime.
        return String.format(Locale.ENGLISH, "%s", buf);
    }

    /**
     * Same field-by-field comparison as isEarlierMinute, stopping at day of month, so any two
     * times on one calendar day return false. The calendar is left at time2.
     */
    public static boolean isEarlierDay(Calendar calendar, long time1, long time2){
        calendar.setTimeInMillis(time1);
        int year1 = calendar.get(Calendar.YEAR);
        int month1 = calendar.get(Calendar.MONTH);
        int day1 = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.setTimeInMillis(time2);
        int year2 = calendar.get(Calendar.YEAR);
        int month2 = calendar.get(Calendar.MONTH);
        int day2 = calendar.get(Calendar.DAY_OF_MONTH);

        if(year1 < year2) return true;
        else if(year1 > year2) return false;
        else {
            if(month1 < month2) return true;
            else if(month1 > month2) return false;
            else{
                if(day1 < day2) return true;
                else return false;
            }
        }
    }

    public static long currentTimeMillis() {
        return Calendar.getInstance().getTimeInMillis();
    }

    public static long parseTimestamp(String timestampText) {
        // An empty or null text means the current time. A non-numeric text throws
        // NumberFormatException.
        return TextUtils.isEmpty(timestampText) ? currentTimeMillis() : Long.parseLong(timestampText);
    }

    public static long parseTimestampMillis(String timestampText) {
        // Treats the text as seconds: "12" becomes 12000 ms. An empty text falls back to now,
        // which is already in milliseconds.
        return TextUtils.isEmpty(timestampText) ? currentTimeMillis() : Long.parseLong(timestampText) * 1000;
    }

    public static String formatTime(Context context, long timestampMillis) {
        Date date = new Date(timestampMillis);
        String buf = DateFormat.getTimeFormat(context).format(date);
        return buf;
    }

    public static boolean isWithinMinutes(long timestampMillis, int minutes) {
        // True for past times within the window and for any future timestamp, since the difference
        // is then negative. Example: 5 minutes gives a limit of 300000 ms.
        return currentTimeMillis() - timestampMillis <= minutes * 60 * 1000;
    }

    public static String formatRelativeTime(Context context, long timestampMillis) {
        Calendar currentDate = Calendar.getInstance();
        // Elapsed seconds since the timestamp; each branch below checks an upper bound, so the
        // first match sets the wording.
        float diff = (currentDate.getTimeInMillis() - timestampMillis) / 1000F;

        if (diff < 60) {
            return context.getString(R.string.chat_list_msg_time_just_now);
        } else if (diff < 60 * 2) {
            return context.getString(R.string.chat_list_msg_time_one_minute_ago);
        } else if (diff < 60 * 60) {
            // Holds whole minutes despite its name: 300 seconds gives 5.
            int seconds = (int) diff / 60;
            return String.format(Locale.ENGLISH, context.getString(R.string.chat_list_msg_time_minutes_ago), seconds);

        } else if (diff < 60 * 60 * 2) {
            return context.getString(R.string.chat_list_msg_time_one_hour_ago);
        } else if (diff < 60 * 60 * 24) {
            int hours = (int) diff / (60 * 60);
            return String.format(Locale.ENGLISH, context.getString(R.string.chat_list_msg_time_hours_ago), hours);

        } else if (diff < 60 * 60 * 24 * 2) {
            return context.getString(R.string.chat_list_msg_time_one_day_ago);
        } else if (diff < 60 * 60 * 24 * 7) {
            // Holds whole days: 3 × 86400 seconds gives 3.
            int hours = (int) diff / (60 * 60 * 24);
            return String.format(Locale.ENGLISH, context.getString(R.string.chat_list_msg_time_days_ago), hours);

        } else {
            // From 7 days on, shows the date in the user's date format.
            String buf = DateFormat.getDateFormat(context).format(new Date(timestampMillis));
            return String.format(Locale.ENGLISH, context.getString(R.string.chat_list_msg_time_on), buf);
        }
    }

    /**
     * Like formatRelativeTime but with no day buckets: from 24 hours on, it shows the full date
     * and time from formatDateTime.
     */
    public static String formatRelativeTimeShort(Context context, long timestampMillis) {
        Calendar currentDate = Calendar.getInstance();
        float diff = (currentDate.getTimeInMillis() - timestampMillis) / 1000F;

        if (diff < 60) {
            return context.getString(R.string.chat_list_msg_time_just_now);
        } else if (diff < 60 * 2) {
            return context.getString(R.string.chat_list_msg_time_one_minute_ago);
        } else if (diff < 60 * 60) {
            int seconds = (int) diff / 60;
            return String.format(Locale.ENGLISH, context.getString(R.string.chat_list_msg_time_minutes_ago), seconds);

        } else if (diff < 60 * 60 * 2) {
            return context.getString(R.string.chat_list_msg_time_one_hour_ago);
        } else if (diff < 60 * 60 * 24) {
            int hours = (int) diff / (60 * 60);
            return String.format(Locale.ENGLISH, context.getString(R.string.chat_list_msg_time_hours_ago), hours);
        } else {
            return String.format(Locale.ENGLISH, context.getString(R.string.chat_list_msg_time_on), formatDateTime(context, timestampMillis));
        }
    }

    public static String formatShortDuration(Context context, long timeMillis) {
        // Truncates to whole seconds and then whole minutes: 45000 ms gives "45" seconds, and
        // 150000 ms gives 150 s, which prints as "2" minutes.
        int seconds = (int) timeMillis / 1000;
        int minutes = seconds / 60;
        if (seconds < 60) {
            return seconds + " " + context.getString(R.string.common_seconds);
        } else {
            return minutes + " " + context.getString(R.string.common_minutes);
        }
    }

    public static String formatDateTime(Context context, long timestampMillis) {
        Date date = new Date(timestampMillis);
        // Uses the JVM default locale and style, not the device's 12/24-hour setting, unlike
        // formatTime.
        String buf = SimpleDateFormat.getDateTimeInstance().format(date);
        return buf;
    }

    public static String formatDate(Context context, long timestampMillis) {
        Date date = new Date(timestampMillis);
        String buf = SimpleDateFormat.getDateInstance().format(date);
        return buf;
    }

    /**
     * Zero or negative input prints "0s". Example: 3725 s is 62 min, which becomes 1 h 2 min 5 s,
     * "01:02:05". 125 s gives "02:05", and 42 s gives "42s".
     */
    public static String formatElapsedTime(long elapsedSeconds) {
        if (elapsedSeconds <= 0) {
            return "0s";
        }
        int elapsedInSecond = (int) elapsedSeconds;
        int remainingSec = elapsedInSecond % 60;
        int remainingMin = elapsedInSecond / 60;
        int remainingHour = 0;

        // Hours are split out only when minutes exceed 60.
        if (remainingMin > 60) {
            remainingHour = remainingMin / 60;
            remainingMin = remainingMin % 60;
        }
        if (remainingHour > 0) {
            return String.format(Locale.ENGLISH, "%02d:%02d:%02d", remainingHour, remainingMin, remainingSec);
        } else if (remainingMin > 0) {
            return String.format(Locale.ENGLISH, "%02d:%02d", remainingMin, remainingSec);
        } else {
            return String.format(Locale.ENGLISH, "%ds", remainingSec);
        }
    }

    /**
     * Formats duration as digital clock style (MM:SS or HH:MM:SS).
     * Example: 65 seconds -> "01:05", 125 seconds -> "02:05"
     */
    public static String formatClockDuration(long elapsedSeconds) {
        // A non-positive input shows placeholder dashes instead of "00:00".
        if (elapsedSeconds <= 0) {
            return "--:--";
        }
        int elapsedInSecond = (int) elapsedSeconds;
        int remainingSec = elapsedInSecond % 60;
        int remainingMin = elapsedInSecond / 60;
        int remainingHour = 0;

        if (remainingMin > 60) {
            remainingHour = remainingMin / 60;
            remainingMin = remainingMin % 60;
        }
        if (remainingHour > 0) {
            return String.format(Locale.ENGLISH, "%02d:%02d:%02d", remainingHour, remainingMin, remainingSec);
        } else {
            return String.format(Locale.ENGLISH, "%02d:%02d", remainingMin, remainingSec);
        }
    }

    /**
     * Expects a 14-character YYYYMMDDhhmmss string and returns "YYYY-MM-DD hh:mm:ss". Digits are
     * not checked. A shorter input makes substring throw, and the input comes back unchanged; null
     * comes back as null.
     */
    public static String formatCompactDateTime(String compactDateTime) {
        String dateTime = compactDateTime;
        try {
            Locale locale = Locale.ENGLISH;
            String year = compactDateTime.substring(0, 4);
            String month = compactDateTime.substring(4, 6);
            String day = compactDateTime.substring(6, 8);
            String hour = compactDateTime.substring(8, 10);
            String min = compactDateTime.substring(10, 12);
            String sec = compactDateTime.substring(12, 14);
            dateTime = String.format(locale, "%s-%s-%s %s:%s:%s", year, month, day, hour, min, sec);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateTime;
    }

    public static boolean isThirtyMinutesApart(long firstTimestamp, long secondTimestamp) {
        int thirtyMinutesInMs = 30 * 60 * 1000;
        // Order matters: a negative difference, meaning the second timestamp is earlier, always
        // returns false.
        return (secondTimestamp - firstTimestamp) >= thirtyMinutesInMs;
    }

}

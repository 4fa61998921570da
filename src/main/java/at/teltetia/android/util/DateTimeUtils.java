/*
 * Converts between epoch milliseconds, "yyyy-MM-dd'T'HH:mm:ss.SSSZ" timestamp text and
 * "MM?dd?yyyy" date text, and builds display strings for chat lists, last-seen labels, reward
 * countdowns, zodiac signs and prediction dates. The static formatters write UTC and swap the
 * "+0000" offset for "Z". getMillsFromTimeStamp reverses that swap before parsing, and its result
 * feeds getTimestampCallDetails, isDifferentDay, both String-based last-seen methods and
 * getTimestampLastSeenChat. Display fields are read through Calendar.getInstance(), so they follow
 * the device's default time zone and locale. The only shared state is the lazily created
 * singleton, which just the instance methods need.
 */
package at.teltetia.android.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;

import at.teltetia.android.R;
import at.teltetia.android.application.AstroChatApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.Period;
import org.joda.time.PeriodType;

/**
 * Extending DateUtils brings in its static DAY_IN_MILLIS and isToday, which the methods below call
 * without a prefix.
 */
public class DateTimeUtils extends DateUtils {
    /**
     * Equals 86,400,000, a fixed 24 hours that ignores daylight-saving shifts.
     */
    public final static long MILLIS_IN_A_DAY = DateUtils.DAY_IN_MILLIS;

    private static DateTimeUtils instance;

    /**
     * Singleton implementation
     */
    public static DateTimeUtils getInstance() {
        // Creates the instance on the first call and returns the same object on every later call.
        if (null == instance) {
            instance = new DateTimeUtils();
        }
        return instance;
    }

    /**
     * Formats a millisecond count given as text in UTC and replaces the "+0000" zone offset with
     * a "Z".
     */
    public static String getJavaScriptFriendlyDateString(String in) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The text must be a decimal long, or Long.valueOf throws NumberFormatException; "0" gives
        // the epoch start written with a trailing "Z".
        String out = formatter.format(Long.valueOf(in));

        // The plus sign is escaped because replaceAll takes a regular expression; any other offset
        // cannot appear because the formatter is fixed to UTC.
        return out.replaceAll("\\+0000", "Z");
    }

    public static String getJavaScriptFriendlyDateString(Date date) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String out = formatter.format(date);

        return out.replaceAll("\\+0000", "Z");
    }

    public static String getJavaScriptFriendlyDateString() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String out = formatter.format(Calendar.getInstance().getTime());

        return out.replaceAll("\\+0000", "Z");
    }

    public static String getCalculatedDateFriendlyDateString(int calculateDays) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        Calendar calendar = Calendar.getInstance();
        // A negative count moves back in time, and Calendar.add carries across month and year
        // boundaries, so adding 1 to the last day of a year lands in the next year.
        calendar.add(Calendar.DAY_OF_YEAR, calculateDays);
        String out = formatter.format(calendar.getTime());

        return out.replaceAll("\\+0000", "Z");
    }

    public static long getMillsFromTimeStamp(String timestamp) {
        // Turns the trailing "Z" back into "+0000" so the Z pattern letter can parse it; because
        // the offset is in the text, the formatter's default zone does not change the parsed
        // instant.
        String zTimeStamp = timestamp.replaceAll("Z", "\\+0000");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        // Stays -1 when parsing fails, and callers that pass this straight to a Calendar then
        // render the instant one millisecond before the epoch.
        long mills = -1;
        try {
            Date date = formatter.parse(zTimeStamp);
            mills = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return mills;
    }

    public static long getMillisFromDate(String birthdateString) {
        long birthDateTimeMilliseconds = -1;
        Calendar calendarBirthdate = Calendar.getInstance();
        try {
            // Reads fixed positions: month at 0–1, day at 3–4 and year at 6–9, so any
            // single-character separator works; shorter text or non-digits throw, are caught, and
            // leave the result at -1.
            int month = Integer.parseInt(birthdateString.substring(0, 2));
            int day = Integer.parseInt(birthdateString.substring(3, 5));
            int year = Integer.parseInt(birthdateString.substring(6, 10));
            // set(year, month, day) leaves the hour, minute and second fields of the current
            // moment untouched, so the millis carry today's time of day; the month is 0-based,
            // hence the minus one.
            calendarBirthdate.set(year, month - 1, day);
            birthDateTimeMilliseconds = calendarBirthdate.getTimeInMillis();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return birthDateTimeMilliseconds;
    }

    public static String getTimestampTransactionDate(Context context, long time) {
        String date = "";
        int deepViewCount = 0;
        Calendar today = Calendar.getInstance();
        Calendar timeStamp = Calendar.getInstance();
        today.setTimeInMillis(System.currentTimeMillis());
        timeStamp.setTimeInMillis(time);

        // The elapsed milliseconds are turned into a Joda-Time Period and normalized into years,
        // months, days and time fields; a time in the future gives negative fields.
        Period period = new Period(System.currentTimeMillis() - time).normalizedStandard(PeriodType.yearMonthDayTime());

        // deepViewCount caps the text at two non-zero units, largest first: 1 day 3 hours 20
        // minutes gives " 1d  3h " with the minutes dropped, because each later unit is prefixed
        // by an extra space.
        if (period.getYears() != 0) {
            date = String.valueOf(period.getYears()) + "y ";
            deepViewCount = 1;
        }
        if ((period.getMonths() != 0) && (deepViewCount < 2)) {
            date = date + " " + String.valueOf(period.getMonths()) + "m ";
            deepViewCount++;
        }
        if ((period.getDays() != 0) && (deepViewCount < 2)) {
            date = date + " " + String.valueOf(period.getDays()) + "d ";
            deepViewCount++;
        }
        if ((period.getHours() != 0) && (deepViewCount < 2)) {
            date = date + " " + String.valueOf(period.getHours()) + "h ";
            deepViewCount++;
        }
        if ((period.getMinutes() != 0) && (deepViewCount < 2)) {
            // Exactly one minute prints "min", every other count prints "mins".
            date = date + " " + String.valueOf(period.getMinutes()) + ((period.getMinutes() == 1) ? "min " : "mins ");
            deepViewCount++;
        }

        // Seconds are never shown, so anything under a minute leaves the text empty and falls back
        // to the localized "now" string.
        if (date.equalsIgnoreCase("")) {
            date = context.getResources().getString(R.string.activity_dailyrewards_time_format_now);
        }
        return date;
    }


    public static String getJavaScriptFriendlyDateStringStartTest() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        Calendar calendarBirthdate = Calendar.getInstance();
        // Only the year field is replaced; month, day and time of day stay those of the current
        // moment.
        calendarBirthdate.set(Calendar.YEAR, 2014);

        String out = formatter.format(calendarBirthdate.getTime());

        return out.replaceAll("\\+0000", "Z");
    }

    /**
     * Gets the last time stamp for user last activity
     */
    public static String getTimestampChatHistory(long lastActivity) {
        String date = "";
        Calendar today = Calendar.getInstance();
        Calendar timeStamp = Calendar.getInstance();
        timeStamp.setTimeInMillis(lastActivity);
        // isToday compares against the current calendar day in the default zone, not against the
        // last 24 hours.
        boolean isToday = isToday(lastActivity);
        int minutes = timeStamp.get(Calendar.MINUTE);
        // Minutes are zero-padded to two digits while the hour is not, so 9:05 renders as "9:05".
        String minutesAsStr = (String.valueOf(minutes).length() == 1) ? "0" + minutes : String.valueOf(minutes);
        String hour = String.valueOf(timeStamp.get(Calendar.HOUR_OF_DAY));
        String month = String.valueOf(timeStamp.get(Calendar.MONTH) + 1);
        // Day and month are not padded and substring(2, 4) keeps the last two digits of a
        // four-digit year, giving text like "3/7/21".
        String fullTimeStamp = timeStamp.get(Calendar.DAY_OF_MONTH) + "/" + month + "/" + String.valueOf(timeStamp.get(Calendar.YEAR)).substring(2, 4);
        if (isToday) {
            date = hour + ":" + minutesAsStr;
        } else if (((today.getTimeInMillis() - lastActivity) < 6 * 24 * 60 * 60 * 1000)) {
            date = timeStamp.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
        } else {
            date = fullTimeStamp + ", " + hour + ":" + minutesAsStr;
        }

        return date;
    }

    /**
     * Gets the last time stamp for user last activity
     */
    public static String getTimestampLastSeen(long lastActivity) {
        String date = "";
        Calendar today = Calendar.getInstance();
        Calendar timeStamp = Calendar.getInstance();
        timeStamp.setTimeInMillis(lastActivity);
        boolean isToday = isToday(lastActivity);
        int minutes = timeStamp.get(Calendar.MINUTE);
        String minutesAsStr = (String.valueOf(minutes).length() == 1) ? "0" + minutes : String.valueOf(minutes);
        String hour = String.valueOf(timeStamp.get(Calendar.HOUR_OF_DAY));
        String month = String.valueOf(timeStamp.get(Calendar.MONTH) + 1);
        String fullTimeStamp = timeStamp.get(Calendar.DAY_OF_MONTH) + "/" + month + "/" + String.valueOf(timeStamp.get(Calendar.YEAR)).substring(2, 4);
        if (isToday) {
            date = hour + ":" + minutesAsStr;
        } else if (((today.getTimeInMillis() - lastActivity) <= 7 * 24 * 60 * 60 * 1000)) {
            date = timeStamp.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
        } else {
            date = fullTimeStamp + ", " + hour + ":" + minutesAsStr;
        }

        return date;
    }

    public static boolean isDifferentDay(String previousTimeStamp, String currentTimeStamp) {
        // Two timestamps count as the same day when their weekday, day-of-month and month-name
        // text match; the year is not part of the compared text.
        return !getTimestampCallDetails(currentTimeStamp).equals(getTimestampCallDetails(previousTimeStamp));
    }

    public static String getTimestampCallDetails(String timestamp) {
        Calendar today = Calendar.getInstance();
        // A parse failure gives -1, which still renders as a valid weekday, day and month.
        today.setTimeInMillis(getMillsFromTimeStamp(timestamp));
        String month = today.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
        String date = today.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault()) + " " + String.valueOf(today.get(Calendar.DAY_OF_MONTH)) + " " + month;
        return date;
    }

    public String getTimestampLastSeen(String previousTimeStamp) {
        String date = "";
        Calendar today = Calendar.getInstance();
        Calendar timeStamp = Calendar.getInstance();
        long lastActivity = getMillsFromTimeStamp(previousTimeStamp);
        timeStamp.setTimeInMillis(lastActivity);

        int minutes = timeStamp.get(Calendar.MINUTE);

        String minutesAsStr = (String.valueOf(minutes).length() == 1) ? "0" + minutes : String.valueOf(minutes);
        String hour = String.valueOf(timeStamp.get(Calendar.HOUR_OF_DAY));
        // Here the hour is padded too, so times render as "09:05".
        hour = (hour.length() == 1) ? "0" + hour : hour;
        String time = hour + ":" + minutesAsStr;
        String month = String.valueOf(timeStamp.get(Calendar.MONTH) + 1);


        String fullTimeStamp = timeStamp.get(Calendar.DAY_OF_MONTH) + "/" + month + "/" + String.valueOf(timeStamp.get(Calendar.YEAR)).substring(2, 4);
        if (isToday(lastActivity)) {
            date = AstroChatApplication.getInstance().getString(R.string.today_at) + " " + time;
        } else if (isToday(lastActivity + DateUtils.DAY_IN_MILLIS)) {
            date = AstroChatApplication.getInstance().getString(R.string.yesterday_at) + " " + time;
        } else {
            date = fullTimeStamp + " " + time;
        }

        return date;
    }

    public static String getTimestampLastSeenChat(String previousTimeStamp) {
        String date = "";
        Calendar today = Calendar.getInstance();
        Calendar timeStamp = Calendar.getInstance();
        DateFormat.format("EEEE", timeStamp);
        long lastActivity = getMillsFromTimeStamp(previousTimeStamp);
        timeStamp.setTimeInMillis(lastActivity);
        String monthName = timeStamp.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
        String year = String.valueOf(timeStamp.get(Calendar.YEAR));

        // The month name is upper-cased and the full four-digit year is kept, for example "3
        // MARCH" followed by the year.
        String fullTimeStamp = timeStamp.get(Calendar.DAY_OF_MONTH) + " " + monthName.toUpperCase() + " " + year;
        if (isToday(lastActivity)) {
            date = AstroChatApplication.getInstance().getString(R.string.timestamp_today);
        } else if (isToday(lastActivity + DateUtils.DAY_IN_MILLIS)) {
            date = AstroChatApplication.getInstance().getString(R.string.timestamp_yesterday);
        } else {
            date = fullTimeStamp;
        }

        return date;
    }

    /**
     * No zone is set on this formatter, so it writes the device's local time with its own offset
     * such as "+0100" and no "Z" swap.
     */
    public String getCurrentTimestamp() {
        Calendar today = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        return formatter.format(today.getTime());
    }


    public String getTimeStampChatArray(long currentTimestamp) {
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(currentTimestamp);
        int minutes = today.get(Calendar.MINUTE);
        String minutesAsStr = (String.valueOf(minutes).length() == 1) ? "0" + minutes : String.valueOf(minutes);

        // The hour is unpadded and the minutes padded, so 7:03 renders as "7:03".
        return String.valueOf(today.get(Calendar.HOUR_OF_DAY)) + ":" + minutesAsStr;
    }

    public static String getRemainingTime(Context context, long nextBonusTimeMillis, boolean reset) {
        long currentMillis = System.currentTimeMillis();
        calculateTimeInMillis();
        String remainingTime = "";
        calculateTimeInMillis();

        long hours = 0;
        /*
         * A stored timestamp of -1 always yields the "now" text.
         */

        if (nextBonusTimeMillis != -1) {
            if (!reset) {
                // With reset false the hours count down to nextBonusTimeMillis; with reset true
                // they count up from it, so the same window check serves both.
                hours = (nextBonusTimeMillis - currentMillis) / 1000 / 60 / 60;
            } else {
                hours = (currentMillis-nextBonusTimeMillis) / 1000 / 60 / 60;
            }

            // Hours come from integer division, so 90 minutes gives 1. Values 1 to 23 show the
            // hour text, while 0, negatives and values of 24 or more show "now".
            if ((hours<24)&&(hours>0)) {
                // The localized format string receives the hour count as text, so its placeholder
                // must accept a string.
                remainingTime = String.format(context.getResources().getString(R.string.activity_dailyrewards_time_format_in_hours), String.valueOf(hours));
            } else if ((hours == 0)||(hours>=24)||(hours<0)) {
                remainingTime = context.getResources().getString(R.string.activity_dailyrewards_time_format_now);
            }
        } else {
            remainingTime = context.getResources().getString(R.string.activity_dailyrewards_time_format_now);
        }

        return remainingTime;
    }

    /**
     * Shifts the current instant back by the zone's offset, including daylight saving when it is
     * in effect, and prints the before and after values to standard output.
     */
    private static long calculateTimeInMillis() {
        Calendar calendar = Calendar.getInstance();
        System.out.println("current: " + calendar.getTime());

        TimeZone tz = calendar.getTimeZone();
        int offset = tz.getRawOffset();
        if (tz.inDaylightTime(new Date())) {
            offset = offset + tz.getDSTSavings();
        }

        int hours = offset / 1000 / 60 / 60;
        // Java's remainder keeps the sign, so an offset of -3:30 gives hours -3 and minutes -30,
        // and both adds then move the time forward.
        int minutes = offset / 1000 / 60 % 60;

        calendar.add(Calendar.HOUR_OF_DAY, -hours);
        calendar.add(Calendar.MINUTE, -minutes);

        System.out.println("GMT Time: " + calendar.getTime());

        System.out.print("GMT Time in millis: " + calendar.getTimeInMillis());

        return calendar.getTimeInMillis();
    }

    /**
     * Checks if two calendars represent the same day ignoring time.
     *
     * @param cal1 the first calendar, not altered, not null
     * @param cal2 the second calendar, not altered, not null
     * @return true if they represent the same day
     * @throws IllegalArgumentException if either calendar is <code>null</code>
     */
    public static boolean isInSameDay(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The date must not be null");
        }
        // Each calendar's fields are read in its own time zone, so the same instant in two zones
        // can differ here.
        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }

    /**
     * Get hour component from  timestamp
     */
    public static int getHourFromTimestamp(long timeStamp) {
        // Returns the 0–23 hour in the default zone, or 0 if anything throws.
        int hour = 0;
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeStamp);
            hour = calendar.get(Calendar.HOUR_OF_DAY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hour;
    }


    /**
     * Compares the calendar day of two timestamps; a previous timestamp of 0 counts as the same day.
     */
    public static boolean isInSameDay(long previousTimeStamp, long currentTimeStamp) {
        boolean sameDay = true;
        // Year and day of year are compared.
        if (previousTimeStamp != 0) {
            try {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(previousTimeStamp);
                // DAY_OF_YEAR never exceeds 366, so year times 1000 plus it gives a distinct key
                // per day, for example day 45 becomes year*1000+45.
                int previousDay = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);

                calendar.setTimeInMillis(currentTimeStamp);
                int currentDay = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);

                if (previousDay != currentDay) {
                    sameDay = false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                sameDay = false;
            }
        }
        return sameDay;
    }

    /**
     * Get day and  month components from  timestamp
     */
    public static Pair<Integer, Integer> getDayMonthFromTimestamp(long timeStamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeStamp);
        // Calendar.MONTH is 0-based, so one is added to give 1–12; the pair holds day first, month
        // second.
        int month = calendar.get(Calendar.MONTH) + 1;
        int dayMonth = calendar.get(Calendar.DATE);
        return new Pair<>(dayMonth, month);
    }

    /**
     * Get day and  month components from a date string
     */
    public static Pair<Integer, Integer> getDayMonthFromDate(String timeStamp) {
        // Uses the same fixed month and day positions as getMillisFromDate, but without a catch,
        // so short or non-numeric text throws to the caller.
        int month = Integer.parseInt(timeStamp.substring(0, 2));
        int day = Integer.parseInt(timeStamp.substring(3, 5));

        return new Pair<>(day, month);
    }

    /**
     * Calculate zodiac sign from a (day, month) pair
     */
    public static String calculateZodiacFromTimestamp(Pair<Integer, Integer> dayMonth) {
        String zodiac = "";
        try {
            int day = dayMonth.first;

            // For each month 1–12, a day below the cutoff gives the earlier sign: (19, 1) gives
            // Capricorn and (20, 1) gives Aquarius; any other month leaves the text empty.
            switch (dayMonth.second) {
                case 1:
                    zodiac = (day < 20) ? "Capricorn" : "Aquarius";
                    break;
                case 2:
                    zodiac = (day < 19) ? "Aquarius" : "Pisces";
                    break;
                case 3:
                    zodiac = (day < 21) ? "Pisces" : "Aries";
                    break;
                case 4:
                    zodiac = (day < 21) ? "Aries" : "Taurus";
                    break;
                case 5:
                    zodiac = (day < 22) ? "Taurus" : "Gemini";
                    break;
                case 6:
                    zodiac = (day < 22) ? "Gemini" : "Cancer";
                    break;
                case 7:
                    zodiac = (day < 24) ? "Cancer" : "Leo";
                    break;
                case 8:
                    zodiac = (day < 23) ? "Leo" : "Virgo";
                    break;
                case 9:
                    zodiac = (day < 23) ? "Virgo" : "Libra";
                    break;
                case 10:
                    zodiac = (day < 24) ? "Libra" : "Scorpio";
                    break;
                case 11:
                    zodiac = (day < 23) ? "Scorpio" : "Sagittarius";
                    break;
                case 12:
                    zodiac = (day < 22) ? "Sagittarius" : "Capricorn";

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The result is lower-cased, so callers get "aquarius", and a null pair, caught above,
        // yields an empty string.
        return zodiac.toLowerCase();
    }

    /**
     * Get prediction date
     *
     * @param predictionType "yesterday", "tomorrow" or "today"
     */
    public static String getPredictionDate(String predictionType) {
        String predictionDate = "";
        try {
            long millis = System.currentTimeMillis();
            Calendar calendar = Calendar.getInstance();

            // A null type throws inside the try and yields an empty string; any unlisted value is
            // treated like "today".
            switch (predictionType) {
                case "yesterday":
                    // Moves by exactly 24 hours rather than one calendar day.
                    millis = millis - DAY_IN_MILLIS;
                    break;
                case "tomorrow":
                    millis = millis + DAY_IN_MILLIS;
                    break;
                case "today":
                    break;
            }
            
            calendar.setTimeInMillis(millis);
            predictionDate = String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)) + " " + calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + String.valueOf(calendar.get(Calendar.YEAR));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return predictionDate;
    }


    public static String getHoroscopeDailyDate() {
        long millis = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);

        StringBuilder date = new StringBuilder();
        // Produces day-of-year, a slash, then the year, with no padding, so the 45th day reads
        // "45/" followed by the year.
        date.append(calendar.get(Calendar.DAY_OF_YEAR));
        date.append("/");
        date.append(calendar.get(Calendar.YEAR));
        Log.d("DateTimeUtils", date.toString());
        return date.toString();
    }


    public static boolean yearIsValid(int year) {
        boolean valid = true;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        try {
            int validDate = (calendar.get(Calendar.YEAR)) - 100;
            // Only years strictly between the current year minus 100 and the current year pass;
            // with current year C, that is C-99 through C-1, and C itself is rejected.
            if (year < calendar.get(Calendar.YEAR) && year > validDate) {
                valid = true;
            } else {
                valid = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            valid = false;
        }

        return valid;
    }
}

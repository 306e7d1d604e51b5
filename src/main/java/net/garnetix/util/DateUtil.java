package net.garnetix.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates of the server and of the UI, in the device time zone.
 * <p>
 * Server formats: a day is "yyyy-MM-dd", a time "HH:mm", a moment "yyyy-MM-dd HH:mm:ss" (or without
 * seconds). Months are numbered from 0 and week days from Calendar.SUNDAY (1), as Calendar does,
 * except getMonthFromDate, which counts months from 1.
 */
public final class DateUtil {

    private static final String DATE = "yyyy-MM-dd";
    private static final String TIME = "HH:mm";
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    /**
     * parse reads only the start of the text and ignores the rest, so the longest pattern has to
     * come first; with "yyyy-MM-dd" first, "2019-03-12 14:30:00" would lose its time.
     */
    private static final String[] PARSE_FORMATS = {DATE_TIME, "yyyy-MM-dd HH:mm", DATE};
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    /**
     * Used only for output in formatDate; parsing always uses Locale.US, so digits and patterns
     * read the same in any device locale.
     */
    private static final Locale RUSSIAN = new Locale("ru");

    /**
     * Month names as they follow a day number: "12 марта".
     */
    private static final String[] MONTHS = {"января", "февраля", "марта", "апреля", "мая", "июня",
            "июля", "августа", "сентября", "октября", "ноября", "декабря"};
    private static final String[] FULL_MONTHS = {"Январь", "Февраль", "Март", "Апрель", "Май",
            "Июнь", "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"};
    /**
     * Indexed by Calendar.DAY_OF_WEEK - 1, Sunday first.
     */
    private static final String[] DAY_NAMES = {"Вс", "Пн", "Вт", "Ср", "Чт", "Пт", "Сб"};

    private DateUtil() {
    }

    private static String format(String pattern, long millis) {
        // A new SimpleDateFormat per call, since one instance must not be shared between threads.
        // It uses the device time zone.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    private static Calendar calendar(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    /**
     * The server day of a moment: "2019-03-12".
     */
    public static String createDate(long millis) {
        return format(DATE, millis);
    }

    /**
     * A day ("2019-03-12") and a time ("14:30") as millis.
     */
    public static long createDateTime(String date, String time) {
        // Joined with a space to match "yyyy-MM-dd HH:mm"; a date or time that cannot be read
        // gives 0.
        return getMillisWithTime(date + " " + time);
    }

    public static String createFullUnixDateTime(long millis) {
        return format(DATE_TIME, millis);
    }

    /**
     * "14:30".
     */
    public static String createTime(long millis) {
        return format(TIME, millis);
    }

    /**
     * Midnight of today.
     */
    public static long createToday() {
        return resetTimeToMidnight(System.currentTimeMillis());
    }

    /**
     * "12 марта".
     */
    public static String createUIDate(long millis) {
        Calendar calendar = calendar(millis);
        // Calendar.MONTH counts from 0, so it indexes MONTHS directly.
        return calendar.get(Calendar.DAY_OF_MONTH) + " " + MONTHS[calendar.get(Calendar.MONTH)];
    }

    /**
     * "12 марта 2019, 14:30".
     */
    public static String createUiDate(long millis) {
        return createUiDateWithoutTime(millis) + ", " + createTime(millis);
    }

    /**
     * "12 марта 2019".
     */
    public static String createUiDateWithoutTime(long millis) {
        return createUIDate(millis) + " " + getYearFromDate(millis);
    }

    /**
     * "12 марта", the day and its month.
     */
    public static String createUiMonth(long millis) {
        return createUIDate(millis);
    }

    /**
     * Rewrites a date from one pattern to another, e.g. ("yyyy-MM-dd HH:mm:ss", "dd MMM yyyy",
     * "2019-03-12 14:30:00") gives "12 мар. 2019"; a value the pattern does not match is returned
     * as it is.
     */
    public static String formatDate(String fromPattern, String toPattern, String value) {
        if (value == null) return null;
        try {
            Date date = new SimpleDateFormat(fromPattern, Locale.US).parse(value);
            return new SimpleDateFormat(toPattern, RUSSIAN).format(date);
        } catch (ParseException e) {
            return value;
        }
    }

    /**
     * "12 марта, 14:00 – 15:30".
     */
    public static String formatDateForEntry(long timeBegin, long timeEnd) {
        return createUIDate(timeBegin) + ", " + createTime(timeBegin) + " – " + createTime(timeEnd);
    }

    /**
     * "12 марта, 14:00 – 15:30 (1 ч 30 мин)", the length given in minutes.
     */
    public static String formatDateForEntry(long timeBegin, long timeEnd, int length) {
        return formatDateForEntry(timeBegin, timeEnd) + " (" + getUiTime(length, true) + ")";
    }

    /**
     * Calendar.MONTH, from 0.
     */
    public static int getCalendarMonthFromDate(long millis) {
        return calendar(millis).get(Calendar.MONTH);
    }

    /**
     * Month from 1 (March is 3).
     */
    public static int getMonthFromDate(long millis) {
        return getCalendarMonthFromDate(millis) + 1;
    }

    public static int getDayFromDate(long millis) {
        return calendar(millis).get(Calendar.DAY_OF_MONTH);
    }

    public static int getWeekDayFromDate(long millis) {
        return calendar(millis).get(Calendar.DAY_OF_WEEK);
    }

    public static int getYearFromDate(long millis) {
        return calendar(millis).get(Calendar.YEAR);
    }

    public static int getHourFromDate(long millis) {
        return calendar(millis).get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Short name of a Calendar.DAY_OF_WEEK: "Пн".
     */
    public static String getDayName(int dayOfWeek) {
        // dayOfWeek must be 1 or more: 1 gives "Вс", 2 "Пн", and 8 wraps to "Вс" again. Below 1
        // the index is negative and the array access throws.
        return DAY_NAMES[(dayOfWeek - 1) % 7];
    }

    /**
     * Name of a month (from 0) after a day number: "марта".
     */
    public static String getMonth(int month) {
        // month must be 0-11; any other value throws.
        return MONTHS[month];
    }

    /**
     * Name of a month (from 0) on its own: "Март".
     */
    public static String getFullMonth(int month) {
        return FULL_MONTHS[month];
    }

    /**
     * Number of the local day since 1970-01-01, so that yesterday is today's number minus one.
     */
    public static int getDayNumber(long millis) {
        // The zone offset at that moment is added before dividing, so the count follows local
        // midnights. At UTC+3, 22:00 UTC is 01:00 local on the next day and gets that next day's
        // number.
        return (int) ((millis + TimeZone.getDefault().getOffset(millis)) / DAY_MILLIS);
    }

    /**
     * Midnight of a server day ("2019-03-12"), 0 when it cannot be read.
     */
    public static long getMillis(String date) {
        return parse(date, DATE);
    }

    /**
     * A server moment, "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd HH:mm" (or a bare day), 0 when it
     * cannot be read.
     */
    public static long getMillisWithTime(String dateTime) {
        return parse(dateTime, PARSE_FORMATS);
    }

    private static long parse(String value, String... patterns) {
        if (value == null) return 0;
        for (String pattern : patterns) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(value).getTime();
            } catch (ParseException e) {
                // the next pattern
            }
        }
        return 0;
    }

    /**
     * Length of a service in minutes: 90 gives "1 ч 30 мин" in the short form and "1 час 30 минут"
     * in the full one.
     */
    public static String getUiTime(int minutes, boolean shortForm) {
        int hours = minutes / 60;
        int rest = minutes % 60;
        StringBuilder builder = new StringBuilder();
        if (hours > 0) {
            builder.append(hours).append(' ')
                    .append(shortForm ? "ч" : plural(hours, "час", "часа", "часов"));
        }
        // Minutes are shown when there are some, or when there are no hours, so 0 gives "0 мин"
        // and 120 gives "2 ч".
        if (rest > 0 || hours == 0) {
            if (builder.length() > 0) builder.append(' ');
            builder.append(rest).append(' ')
                    .append(shortForm ? "мин" : plural(rest, "минута", "минуты", "минут"));
        }
        return builder.toString();
    }

    private static String plural(int n, String one, String few, String many) {
        int mod100 = n % 100;
        int mod10 = n % 10;
        // Russian plural forms: 1 and 21 take the first form, 2-4 and 22 the second, and 11-14 and
        // the rest the third. For example 21 "минута", 3 "минуты", 12 "минут".
        if (mod10 == 1 && mod100 != 11) return one;
        if (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14)) return few;
        return many;
    }

    public static Long resetTimeToMidnight(long millis) {
        // Midnight of the local day in the device time zone.
        Calendar calendar = calendar(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}

package kd.imc.rim.common.utils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.resource.ResManager;

/**
 * Dates: formatting, strict parsing and calendar arithmetic. Days start at 00:00:00.000 and end
 * at 23:59:59.999; weeks run from Monday to Sunday.
 */
public class DateUtils {

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd";

    private static final Pattern YYYYMM = Pattern.compile("^\\d{4}(0[1-9]|1[0-2])$");

    private static final String[] STANDARD_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss",
        "yyyy/MM/dd", "yyyyMMddHHmmss", "yyyyMMdd", "yyyy年MM月dd日"};

    /** The date as yyyy-MM-dd, "" for null. */
    public static String format(Date date) {
        return format(date, DEFAULT_PATTERN);
    }

    /** The date in the pattern, "" for null. */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    /** Parses yyyy-MM-dd; null for blank text. */
    public static Date stringToDate(String text) {
        return stringToDate(text, DEFAULT_PATTERN);
    }

    /**
     * Parses the text with the pattern, strictly (no rolling of out-of-range fields); null for
     * blank text. Text that does not match throws IllegalArgumentException.
     */
    public static Date stringToDate(String text, String pattern) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        try {
            return format.parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString(
                "日期[%1$s]格式错误,正确格式为:%2$s", "DateUtils_0", "imc-rim-common"), text, pattern), e);
        }
    }

    /**
     * Parses a date written wholly in one of the usual forms (yyyy-MM-dd HH:mm:ss, yyyy-MM-dd,
     * yyyy/MM/dd, yyyyMMddHHmmss, yyyyMMdd, yyyy年MM月dd日); null for blank text. Other text
     * throws IllegalArgumentException.
     */
    public static Date getStandardDate(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        String value = text.trim();
        for (String pattern : STANDARD_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        throw new IllegalArgumentException(String.format(
            ResManager.loadKDString("日期[%1$s]格式错误", "DateUtils_1", "imc-rim-common"), text));
    }

    /** True for six digits, a year and a month 01-12. */
    public static boolean matchyyyyMM(String text) {
        return text != null && YYYYMM.matcher(text).matches();
    }

    /** Negative, zero or positive as the first date is before, equal to or after the second; null sorts first. */
    public static int compare(Date first, Date second) {
        if (first == null || second == null) {
            return first == second ? 0 : (first == null ? -1 : 1);
        }
        return first.compareTo(second);
    }

    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addHour(Date date, int hours) {
        return add(date, Calendar.HOUR_OF_DAY, hours);
    }

    /** The start of the date's day. */
    public static Date trunc(Date date) {
        return getDayStart(date);
    }

    /** The start of the date's day, 00:00:00.000. */
    public static Date getDayStart(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = calendar(date);
        startOfDay(calendar);
        return calendar.getTime();
    }

    /** The end of the date's day, 23:59:59.999. */
    public static Date getDayEndTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = calendar(date);
        endOfDay(calendar);
        return calendar.getTime();
    }

    /** True when the time of day is exactly midnight. */
    public static boolean isTimeZero(Date date) {
        if (date == null) {
            return false;
        }
        Calendar calendar = calendar(date);
        return calendar.get(Calendar.HOUR_OF_DAY) == 0 && calendar.get(Calendar.MINUTE) == 0
            && calendar.get(Calendar.SECOND) == 0 && calendar.get(Calendar.MILLISECOND) == 0;
    }

    /** True when both dates fall in the same month of the same year. */
    public static boolean isMonth(Date first, Date second) {
        if (first == null || second == null) {
            return false;
        }
        Calendar one = calendar(first);
        Calendar two = calendar(second);
        return one.get(Calendar.YEAR) == two.get(Calendar.YEAR) && one.get(Calendar.MONTH) == two.get(Calendar.MONTH);
    }

    /** The first day of the date's month, at 00:00:00.000. */
    public static Date getFirstDateOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = calendar(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        startOfDay(calendar);
        return calendar.getTime();
    }

    /** The last day of the date's month, at 23:59:59.999. */
    public static Date getLastDateOfMonth(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = calendar(date);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        endOfDay(calendar);
        return calendar.getTime();
    }

    /** The first day of the previous month, at 00:00:00.000. */
    public static Date getPrevMonthFirstDate() {
        return getFirstDateOfMonth(addMonth(new Date(), -1));
    }

    /** Monday of the current week, at 00:00:00.000. */
    public static Date getFirstDayOfWeek() {
        Calendar calendar = calendar(new Date());
        int offset = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        calendar.add(Calendar.DAY_OF_MONTH, -offset);
        startOfDay(calendar);
        return calendar.getTime();
    }

    /** Sunday of the current week, at 23:59:59.999. */
    public static Date getLastDayOfWeek() {
        return getDayEndTime(addDay(getFirstDayOfWeek(), 6));
    }

    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar calendar = calendar(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    private static Calendar calendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    private static void startOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    private static void endOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
    }
}

/*
 * Converts between strings and java.time values for attendance arithmetic, with dates as
 * yyyy-MM-dd and points in time as yyyy-MM-dd HH:mm. Methods parse their input, shift it by days,
 * minutes or months, and format it back into the same shapes. getTime is the shared parser behind
 * the minute methods, so a string it cannot parse raises a DateTimeParseException to the caller.
 */
package com.engine.common.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;

/**
 * 日期时间工具：日期 yyyy-MM-dd，时间点 yyyy-MM-dd HH:mm（精确到分钟）
 */
public class DateUtil {

    public static final String yyyyMMdd = "yyyy-MM-dd";

    private static final DateTimeFormatter MINUTE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    public static String getCurrentDate() {
        return LocalDate.now().toString();
    }

    public static String getCurrentDateMinusDay(int day) {
        return LocalDate.now().minusDays(day).toString();
    }

    public static String beforeDay(String date, long day) {
        return LocalDate.parse(date).minusDays(day).toString();
    }

    public static String AfterDay(String date, long day) {
        return LocalDate.parse(date).plusDays(day).toString();
    }

    public static String beforeMinutes(String dateTime, long minutes) {
        // Seconds in the input still take part in the arithmetic but are dropped by the HH:mm
        // output format.
        return getTime(dateTime).minusMinutes(minutes).format(MINUTE_FORMATTER);
    }

    public static String AfterMinutes(String dateTime, long minutes) {
        return getTime(dateTime).plusMinutes(minutes).format(MINUTE_FORMATTER);
    }

    /**
     * 相差分钟数（end - start，有正负），秒数舍去后按分钟计算
     */
    public static int getBetWeenMinutes(String start, String end) {
        // Both ends are truncated first, so 08:00:59 to 08:01:00 counts as 1 minute rather than 0;
        // the long result is narrowed to int.
        return (int) ChronoUnit.MINUTES.between(getTime(start).truncatedTo(ChronoUnit.MINUTES), getTime(end).truncatedTo(ChronoUnit.MINUTES));
    }

    /**
     * 解析 yyyy-MM-dd（当天零点）、yyyy-MM-dd HH:mm、yyyy-MM-dd HH:mm:ss
     */
    public static LocalDateTime getTime(String time) {
        // A length of 10 means a bare date, taken as midnight; any other length is parsed as an
        // ISO date-time after the space is replaced with a T.
        if (time.length() == 10) {
            return LocalDate.parse(time).atStartOfDay();
        }
        return LocalDateTime.parse(time.replace(' ', 'T'));
    }

    /**
     * 上个月，yyyy-MM
     */
    public static String lastMonth(String date) {
        return LocalDate.parse(date).minusMonths(1).format(DateTimeFormatter.ofPattern("yyyy-MM"));
    }

    /**
     * 上个月的同一天（月末按当月最后一天）
     */
    public static String lastMonth(String date, String pattern) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);
        return LocalDate.parse(date, formatter).minusMonths(1).format(formatter);
    }

    /**
     * months 个月后的同一天（月末按当月最后一天）
     */
    public static String nextMonth(String date, int months, String pattern) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);
        return LocalDate.parse(date, formatter).plusMonths(months).format(formatter);
    }

    /**
     * 所在季度的最后一天
     */
    public static String getCurrentQuarter(String date) {
        LocalDate localDate = LocalDate.parse(date);
        // Rounds the month up to the last month of its quarter: month 5 gives (5+2)/3*3 = 6, month
        // 7 gives 9, and month 12 stays 12.
        int endMonth = (localDate.getMonthValue() + 2) / 3 * 3;
        return localDate.withMonth(endMonth).with(TemporalAdjusters.lastDayOfMonth()).toString();
    }

    /**
     * 所在半年的最后一天
     */
    public static String getCurrentHalfYear(String date) {
        LocalDate localDate = LocalDate.parse(date);
        // Months 1 to 6 end in June and all later months end in December; lastDayOfMonth then
        // picks the 30th or the 31st.
        int endMonth = localDate.getMonthValue() <= 6 ? 6 : 12;
        return localDate.withMonth(endMonth).with(TemporalAdjusters.lastDayOfMonth()).toString();
    }
}

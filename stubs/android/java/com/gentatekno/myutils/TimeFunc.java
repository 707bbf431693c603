// Replaces com.gentatekno.myutils.TimeFunc (maker's library, not served): unix-second timestamps (int),
// their date parts in the device time zone, Indonesian month names and generated ids/tokens.
package com.gentatekno.myutils;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TimeFunc {
    private static final String[] BULAN = {"Januari", "Februari", "Maret", "April", "Mei", "Juni", "Juli",
            "Agustus", "September", "Oktober", "November", "Desember"};
    private static final SecureRandom RANDOM = new SecureRandom();

    public static int getTimestamp() { return (int) (System.currentTimeMillis() / 1000L); }

    public static String getTimestampStr() { return String.valueOf(getTimestamp()); }

    private static String format(String pattern, int timestamp) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(timestamp * 1000L));
    }

    private static Calendar calendar(int timestamp) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp * 1000L);
        return c;
    }

    /** "yyyy-MM-dd", the date text the backend stores. */
    public static String getDate(int timestamp) { return format("yyyy-MM-dd", timestamp); }

    public static String getDateTime(int timestamp) { return format("yyyy-MM-dd HH:mm:ss", timestamp); }

    /** Indonesian date, e.g. "17 Desember 2026". */
    public static String getDateInd(int timestamp) {
        Calendar c = calendar(timestamp);
        return c.get(Calendar.DAY_OF_MONTH) + " " + BULAN[c.get(Calendar.MONTH)] + " " + c.get(Calendar.YEAR);
    }

    /** Indonesian date and time, e.g. "17 Desember 2026 14:05". */
    public static String getDateTimeId(int timestamp) { return getDateInd(timestamp) + " " + format("HH:mm", timestamp); }

    public static String getHour(int timestamp) { return format("HH", timestamp); }

    public static String getDay(int timestamp) { return format("dd", timestamp); }

    public static String getMonth(int timestamp) { return format("MM", timestamp); }

    public static String getYear(int timestamp) { return format("yyyy", timestamp); }

    public static String getMonth() { return getMonth(getTimestamp()); }

    public static String getYear() { return getYear(getTimestamp()); }

    public static int getDayInt(int timestamp) { return calendar(timestamp).get(Calendar.DAY_OF_MONTH); }

    /** Month index as Calendar and date pickers count it: 0 = January. */
    public static int getMonthIdx(int timestamp) { return calendar(timestamp).get(Calendar.MONTH); }

    public static int getYearInt(int timestamp) { return calendar(timestamp).get(Calendar.YEAR); }

    public static int getDayInt() { return getDayInt(getTimestamp()); }

    public static int getMonthIdx() { return getMonthIdx(getTimestamp()); }

    public static int getYearInt() { return getYearInt(getTimestamp()); }

    public static int getTimestampEarlyOfDay(int timestamp) {
        Calendar c = calendar(timestamp);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return (int) (c.getTimeInMillis() / 1000L);
    }

    public static int getTimestampEndOfDay(int timestamp) {
        Calendar c = calendar(getTimestampEarlyOfDay(timestamp));
        c.add(Calendar.DAY_OF_MONTH, 1);
        return (int) (c.getTimeInMillis() / 1000L) - 1;
    }

    /** "01".."12" (or "1".."12") to the upper-case Indonesian month name; other text comes back as it is. */
    public static String numberToBulan(String month) {
        try {
            int m = Integer.parseInt(month.trim());
            if (m >= 1 && m <= 12) return BULAN[m - 1].toUpperCase(Locale.ROOT);
        } catch (NumberFormatException e) { }
        return month;
    }

    /** The current year and the count-1 years before it, newest first. */
    public static List<String> tahunList(int count) {
        List<String> list = new ArrayList<>();
        int year = getYearInt();
        for (int i = 0; i < count; i++) list.add(String.valueOf(year - i));
        return list;
    }

    private static String random(int length) {
        String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    /** Prefix, date-time of now and a random tail, e.g. "CFL20261217140501K3Q9". */
    public static String generateId(String prefix) { return prefix + format("yyyyMMddHHmmss", getTimestamp()) + random(4); }

    /** Prefix, milliseconds of now and a random tail: unique per record. */
    public static String generateUxid(String prefix) { return prefix + System.currentTimeMillis() + random(6); }

    public static String generateToken() { return random(32); }
}

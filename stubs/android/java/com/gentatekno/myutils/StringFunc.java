// Replaces com.gentatekno.myutils.StringFunc (maker's library, not served): number formatting and parsing,
// decimal-safe arithmetic and the URL encoding used for free text sent to and from the backend.
package com.gentatekno.myutils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class StringFunc {

    private static String format(double value, char grouping, char decimal) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setGroupingSeparator(grouping);
        symbols.setDecimalSeparator(decimal);
        DecimalFormat df = new DecimalFormat("#,##0.##", symbols);
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(value);
    }

    /** 1234567.5 -> "1,234,567.5": the form NumberUSDTextWatcher writes and dollarToDouble reads. */
    public static String toDollar(double value) { return format(value, ',', '.'); }

    /** Re-formats text that holds a number (grouped or not). */
    public static String toDollar(String value) { return toDollar(dollarToDouble(value)); }

    /** 1234567.5 -> "1.234.567,5" (Indonesian grouping), for display only. */
    public static String toRupiah(double value) { return format(value, '.', ','); }

    /** "1,234.50" -> 1234.5; empty or non-numeric text -> 0. */
    public static double dollarToDouble(String value) {
        if (value == null) return 0;
        try {
            return Double.parseDouble(value.replace(",", "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String toStr(int value) { return String.valueOf(value); }

    /** Whole part of a (possibly grouped) number text; empty or non-numeric text -> 0. */
    public static int toInt(String value) { return (int) dollarToDouble(value); }

    public static int toInt(double value) { return (int) Math.round(value); }

    /** A stable non-negative int made from a text (e.g. a notification id from a channel name). */
    public static int textToInt(String text) { return text.hashCode() & 0x7fffffff; }

    /** a × b without binary floating-point error (1.1 × 3 = 3.3). */
    public static double diKali(double a, double b) {
        return BigDecimal.valueOf(a).multiply(BigDecimal.valueOf(b)).doubleValue();
    }

    /** a ÷ b rounded half-up to 2 decimals (10000 ÷ 3 = 3333.33); 0 when b is 0. */
    public static double diBagi(double a, double b) {
        if (b == 0) return 0;
        return BigDecimal.valueOf(a).divide(BigDecimal.valueOf(b), 2, RoundingMode.HALF_UP).doubleValue();
    }

    /** True when a and b are the same amount to 2 decimals. */
    public static boolean diCompare(double a, double b) {
        return BigDecimal.valueOf(a).setScale(2, RoundingMode.HALF_UP)
                .compareTo(BigDecimal.valueOf(b).setScale(2, RoundingMode.HALF_UP)) == 0;
    }

    public static String encodeString(String text) {
        try {
            return text == null ? "" : URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /** Reverses encodeString; text that is not URL-encoded comes back as it is. */
    public static String decodeString(String text) {
        if (text == null) return "";
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return text;
        }
    }

    public static String removeNonAlphanumeric(String text) { return text.replaceAll("[^A-Za-z0-9]", ""); }
}

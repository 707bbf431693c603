package com.peldetor.id.owner.utils;

/**
 * Text layout helpers for the receipt printer, whose lines are a fixed number of characters wide.
 */
public class PrintUtils {

    /** A rule of '=' as wide as the line. */
    public static String doubleLine(int charLength) {
        return repeat('=', charLength);
    }

    /** The text centred in a line of charLength characters, padded with spaces on both sides; longer text is cut. */
    public static String center(String text, int charLength) {
        if (text.length() >= charLength) {
            return text.substring(0, Math.max(0, charLength));
        }
        int left = (charLength - text.length()) / 2;
        return repeat(' ', left) + text + repeat(' ', charLength - text.length() - left);
    }

    /** The left text and the right text on one line of charLength characters; the left text is cut to leave room. */
    public static String leftRight(String left, String right, int charLength) {
        int room = Math.max(0, charLength - right.length() - 1);
        if (left.length() > room) {
            left = left.substring(0, room);
        }
        return left + repeat(' ', Math.max(1, charLength - left.length() - right.length())) + right;
    }

    private static String repeat(char c, int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(c);
        }
        return builder.toString();
    }
}

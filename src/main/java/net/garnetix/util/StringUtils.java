/*
 * Static helpers that join values with single spaces and format numbers with digit grouping and up
 * to two fraction digits.
 */
package net.garnetix.util;

import java.text.DecimalFormat;

/**
 * Класс с некоторыми методами для работы со строками
 **/
public final class StringUtils {
    /**
     * One shared pattern for every getDecimalFormat overload. For example 1234567.891 formats as
     * 1,234,567.89, and 5 formats as 5 with no fraction. The grouping symbol follows the default
     * locale.
     */
    private static DecimalFormat formatter = new DecimalFormat("###,###,###.##");
    /**
     * Метод склеивает строки, разделяя пробелом
     */
    public static String concat(String s1, String s2) {
        // With %s a null argument prints as "null"; it does not throw.
        return String.format("%s %s", s1, s2);
    }

    public static String concat(float s1, String s2) {
        return String.format("%s %s", String.valueOf(s1), s2);
    }

    public static String concat(int i, String s2) {
        return String.format("%s %s", String.valueOf(i), s2);
    }

    /**
     * String.valueOf on a String still turns null into "null".
     */
    public static String concat(String s1, int i) {
        return String.format("%s %s", String.valueOf(s1), i);
    }

    public static String concat(String s1, int i, String s2) {
        return String.format("%s %s %s", s1, String.valueOf(i), s2);
    }

    public static String concat(String s1, String i, String s2) {
        return String.format("%s %s %s", s1, i, s2);
    }

    private StringUtils() {
    }

    public static String getDecimalFormat(int value) {
        return formatter.format(value);
    }

    public static String getDecimalFormat(float value) {
        return formatter.format(value);
    }

    public static String getDecimalFormat(double value) {
        return formatter.format(value);
    }
}

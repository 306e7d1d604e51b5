package net.garnetix.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

import net.garnetix.http.json.JSON;
import net.garnetix.preferences.Preferences;
import net.garnetix.util.phoneformat.PhoneFormat;

/**
 * Text formatting for the screens: phones, money, initials, colours and search text.
 */
public final class FormatUtils {

    /**
     * local-part@domain with at least one dot in the domain, e.g. "name.surname@mail.example".
     */
    public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
                    "\\@" +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                    "(" +
                    "\\." +
                    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
                    ")+");

    private FormatUtils() {
    }

    /**
     * The colour with its alpha set to the given percentage (0-100), e.g. alpha(50, white) is
     * white at half opacity.
     */
    public static int alpha(int percent, int color) {
        int clamped = Math.max(0, Math.min(100, percent));
        // The percentage maps to a byte: 50 gives round(127.5) = 128, that is 0x80.
        int alpha = Math.round(clamped * 255 / 100f);
        // The colour's own alpha is replaced entirely, not scaled.
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * A day label joined with a time, e.g. "Вчера, 14:30".
     */
    public static String dialogDate(String dayLabel, String time) {
        if (time == null || time.isEmpty()) {
            return dayLabel;
        }
        return dayLabel + ", " + time;
    }

    /**
     * Only the digits of a phone, e.g. "+7 (916) 123-45-67" gives "79161234567"; null gives "".
     */
    public static String getDigitPhone(String phone) {
        if (phone == null) {
            return "";
        }
        return phone.replaceAll("\\D", "");
    }

    /**
     * A price with thousands separated by spaces and kopecks only when there are any:
     * 1500 gives "1 500", 99.5 gives "99.50" (the decimal mark of the default locale).
     */
    public static String getMoneyValue(float value) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
        // Spaces group thousands in every locale; only the decimal mark follows the locale.
        symbols.setGroupingSeparator(' ');
        // Whole values get no decimals, so 1500 gives "1 500" and 99.5 gives "99.50".
        String pattern = value == Math.rint(value) ? "#,##0" : "#,##0.00";
        return new DecimalFormat(pattern, symbols).format(value);
    }

    /**
     * Initials for an avatar: the first letters of up to maxLetters words, upper-cased, e.g.
     * ("Анна Иванова", 2) gives "АИ" and ("Салон", 2) gives "С". Null gives "".
     */
    public static String getShortName(String name, int maxLetters) {
        if (name == null) {
            return "";
        }
        StringBuilder initials = new StringBuilder();
        for (String word : name.trim().split("\\s+")) {
            // Checked before appending, so at most maxLetters letters are added; maxLetters 0
            // gives "".
            if (initials.length() >= maxLetters) {
                break;
            }
            if (!word.isEmpty()) {
                // A code point is taken so that a character outside the basic plane stays whole.
                initials.appendCodePoint(word.codePointAt(0));
            }
        }
        return initials.toString().toUpperCase(Locale.getDefault());
    }

    /**
     * A stored or server phone for display, e.g. "79161234567" gives "+7 (916) 123-45-67" and
     * "84951234567" gives "8 (495) 123-45-67". Numbers that are neither international (a "+" or at
     * least 11 digits) nor in that domestic form are shown as given; null gives "".
     */
    public static String getUIPhone(String phone) {
        if (phone == null) {
            return "";
        }
        String digits = getDigitPhone(phone);
        PhoneFormat phoneFormat = PhoneFormat.getInstance();
        // This comes before the international check, because the domestic form also has 11 digits.
        // Its leading 8 is kept, and the rest is formatted as a number with country code 7.
        if (!phone.trim().startsWith("+") && digits.length() == 11 && digits.charAt(0) == '8') {
            return "8 " + phoneFormat.formatNational("7", digits.substring(1));
        }
        // Shorter numbers without a "+" are returned untouched, with their original punctuation.
        if (phone.trim().startsWith("+") || digits.length() >= 11) {
            return "+" + phoneFormat.format(digits);
        }
        return phone;
    }

    /**
     * A number entered as country + local part for display, e.g. ("RU", "9161234567") gives
     * "+7 (916) 123-45-67". The country is the two-letter flag of the stored country list (the
     * one the phone field was filled from), whose dialling code is put in front; a code given as
     * digits is used as it is. With an unknown country only the local part is formatted.
     */
    public static String getUIPhoneNumber(String country, String localNumber) {
        String local = getDigitPhone(localNumber);
        String code = dialCodeOf(country);
        PhoneFormat phoneFormat = PhoneFormat.getInstance();
        if (code.isEmpty()) {
            return phoneFormat.formatNational("", local);
        }
        if (local.isEmpty()) {
            return "+" + code;
        }
        return "+" + code + " " + phoneFormat.formatNational(code, local);
    }

    private static String dialCodeOf(String country) {
        if (country == null || country.isEmpty()) {
            return "";
        }
        String digits = getDigitPhone(country);
        // A country given only as digits, with or without "+", is the code itself: "+7" gives "7".
        // A flag like "RU" has no digits and goes on to the lookup.
        if (digits.length() == country.replace("+", "").trim().length()) {
            return digits;
        }
        JSON countries = Preferences.getInstance().getCountries();
        if (countries == null) {
            return "";
        }
        for (String key : countries.keys()) {
            JSON entry = countries.getJSONObject(key);
            // Flags are compared ignoring case; the first matching entry wins.
            if (entry != null && country.equalsIgnoreCase(entry.getString("flag"))) {
                return getDigitPhone(entry.getString("code"));
            }
        }
        return "";
    }

    /**
     * Lower case for case-insensitive search; null gives "".
     */
    public static String toLowerCase(String text) {
        if (text == null) {
            return "";
        }
        return text.toLowerCase(Locale.getDefault());
    }
}

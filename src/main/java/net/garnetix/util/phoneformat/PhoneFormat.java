package net.garnetix.util.phoneformat;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Formats an international phone number, given as digits (the country code first, no "+"), for
 * display: "79161234567" gives "7 (916) 123-45-67". The result has no "+"; callers add it.
 *
 * The country code is split off by the E.164 code lengths: 1 and 7 are one digit, the codes listed
 * in TWO_DIGIT_CODES two digits, all others three. The national part ends in "XXX-XX-XX" and the
 * digits in front of it are the area code in brackets; North American numbers are written
 * "(XXX) XXX-XXXX".
 */
public final class PhoneFormat {

    private static final Set<String> TWO_DIGIT_CODES = new HashSet<>(Arrays.asList(
            "20", "27", "30", "31", "32", "33", "34", "36", "39", "40", "41", "43", "44", "45",
            "46", "47", "48", "49", "51", "52", "53", "54", "55", "56", "57", "58", "60", "61",
            "62", "63", "64", "65", "66", "81", "82", "84", "86", "90", "91", "92", "93", "94",
            "95", "98"));

    private static PhoneFormat instance;

    /**
     * Synchronized so that threads calling it first share one instance; the formatter keeps no
     * state.
     */
    public static synchronized PhoneFormat getInstance() {
        if (instance == null) {
            instance = new PhoneFormat();
        }
        return instance;
    }

    private PhoneFormat() {
    }

    /**
     * Anything but digits in the input is dropped first; an input without digits comes back as
     * it is ("" for null).
     */
    public String format(String phone) {
        if (phone == null) {
            return "";
        }
        // Example: "+7 (916) 123-45-67" becomes "79161234567" and formats the same as the bare
        // digits.
        String digits = phone.replaceAll("\\D", "");
        if (digits.isEmpty()) {
            return phone;
        }
        // The code length is capped: "33" gives code "33" alone and "4" gives code "4" alone.
        int codeLength = Math.min(countryCodeLength(digits), digits.length());
        String code = digits.substring(0, codeLength);
        String national = digits.substring(codeLength);
        if (national.isEmpty()) {
            return code;
        }
        return code + " " + formatNational(code, national);
    }

    /**
     * Length of the country code that the number starts with.
     */
    public int countryCodeLength(String digits) {
        if (digits.startsWith("1") || digits.startsWith("7")) {
            return 1;
        }
        if (digits.length() >= 2 && TWO_DIGIT_CODES.contains(digits.substring(0, 2))) {
            return 2;
        }
        // Also the answer for empty or one-digit input not starting with 1 or 7; format caps it at
        // the input's length.
        return 3;
    }

    /**
     * Formats the part after the country code, e.g. "9161234567" gives "(916) 123-45-67",
     * "291234567" gives "(29) 123-45-67" and "12345" gives "1-23-45".
     */
    public String formatNational(String code, String national) {
        int length = national.length();
        // Only for code 1 with exactly ten digits; other North American lengths take the general
        // rules below.
        if ("1".equals(code) && length == 10) {
            return "(" + national.substring(0, 3) + ") " + national.substring(3, 6) + "-" + national.substring(6);
        }
        if (length <= 4) {
            return national;
        }
        if (length < 7) {
            // Pairs from the end: "12345" gives "1-23-45".
            StringBuilder builder = new StringBuilder(national);
            for (int i = length - 2; i > 0; i -= 2) {
                builder.insert(i, '-');
            }
            return builder.toString();
        }
        // Seven or more digits: the last seven are local and the rest is the area; "1234567" alone
        // gives "123-45-67".
        String local = national.substring(length - 7);
        String area = national.substring(0, length - 7);
        String formatted = local.substring(0, 3) + "-" + local.substring(3, 5) + "-" + local.substring(5);
        return area.isEmpty() ? formatted : "(" + area + ") " + formatted;
    }
}

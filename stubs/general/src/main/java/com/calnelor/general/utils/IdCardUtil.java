// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.utils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;

/** Checks mainland resident identity card numbers (GB 11643). */
public final class IdCardUtil {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CODES = "10X98765432";
    private static final DateTimeFormatter BIRTH = DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT);

    private IdCardUtil() {
    }

    /** True for a valid 18-digit number (birth date and check digit) or a 15-digit one with a valid birth date. */
    public static boolean validateCard(String card) {
        if (card == null) {
            return false;
        }
        String id = card.trim().toUpperCase();
        if (id.matches("\\d{15}")) {
            return birthOk("19" + id.substring(6, 12));
        }
        if (!id.matches("\\d{17}[0-9X]") || !birthOk(id.substring(6, 14))) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * WEIGHTS[i];
        }
        return CHECK_CODES.charAt(sum % 11) == id.charAt(17);
    }

    private static boolean birthOk(String yyyymmdd) {
        try {
            LocalDate date = LocalDate.parse(yyyymmdd, BIRTH);
            return !date.isAfter(LocalDate.now()) && date.getYear() >= 1900;
        } catch (DateTimeParseException e) {
            return false;
        }
    }
}

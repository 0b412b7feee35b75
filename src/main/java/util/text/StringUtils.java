/*
 * Lowercases text using English locale rules and maps null to an empty string.
 */
package util.text;

import java.util.Locale;

public final class StringUtils {

    public static String toLowerOrEmpty(String value) {
        return value != null ? value.toLowerCase(Locale.ENGLISH) : "";
    }
}

/*
 * Null-tolerant string helpers for cutting text at markers, shortening it with an ellipsis,
 * null-safe equality and defaults; extraction returns "" instead of throwing.
 */
package net.sydalor.sdk.ntvutils;

public class StringUtil {

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static String subStringStart(String text, String str) {
        return subStringStart(text, str, true);
    }

    // Returns the part of text from the first occurrence of str, with or without str itself; "" if not found
    public static String subStringStart(String text, String str, boolean include) {
        try {
            int index = text.indexOf(str);
            if (index < 0) {
                return "";
            }
            // With include false the marker is skipped, so text "a=b" and str "=" give "b".
            return text.substring(index + (!include ? str.length() : 0));
        } catch (Exception e) {
            return "";
        }
    }

    public static String subStringDelimited(String text, String startDelimiter, String endDelimiter) {
        try {
            String afterStart = subStringStart(text, startDelimiter, false);
            // A missing end delimiter makes indexOf return -1, so substring throws and the catch
            // returns "".
            return afterStart.substring(0, afterStart.indexOf(endDelimiter));
        } catch (Exception e) {
            return "";
        }
    }

    public static String trimToLength(String in, int length) {
        in = in.trim();
        if (in.length() <= length) {
            return in;
        }
        // Too short to fit any text before the three-character "...".
        if (length <= 3) {
            return "";
        }
        String sub = in.substring(0, length - 3);
        int lastSpaceIndex = sub.lastIndexOf(' ');
        // Cuts back to the last space so no word is split: "hello world foo" at length 12 gives
        // "hello wor", then "hello...".
        if (lastSpaceIndex > 0) {
            sub = sub.substring(0, lastSpaceIndex);
        }
        sub += "...";
        return sub;
    }

    public static boolean isStringEqual(Object first, Object second) {
        if (first != null) {
            // Non-String arguments never count as equal, even the same object.
            if (first instanceof String && second instanceof String) {
                return first.equals(second);
            } else {
                return false;
            }
        } else {
            return second == null;
        }
    }

    public static String getValueOrEmpty(String value) {
        return value == null ? "" : value;
    }

    public static String getValueOrDefaultIfNullOrEmpty(String value, String defaultVal) {
        // Unlike getValueOrEmpty, an empty value is also replaced.
        return isNullOrEmpty(value) ? defaultVal : value;
    }
}

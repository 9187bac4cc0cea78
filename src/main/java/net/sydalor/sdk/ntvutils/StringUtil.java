package net.sydalor.sdk.ntvutils;

public class StringUtil {

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static String subStringStart(String stringin2, String str) {
        return subStringStart(stringin2, str, true);
    }

    // Returns the part of stringin2 from the first occurrence of str, with or without str itself; "" if not found
    public static String subStringStart(String stringin2, String str, boolean include) {
        try {
            int index = stringin2.indexOf(str);
            if (index < 0) {
                return "";
            }
            // Skips past the match itself when include is false.
            return stringin2.substring(index + (!include ? str.length() : 0));
        } catch (Exception e) {
            return "";
        }
    }

    public static String subStringDelimited(String stringin2, String startDelimiter, String endDelimiter) {
        try {
            String AStart = subStringStart(stringin2, startDelimiter, false);
            // If endDelimiter is missing, indexOf gives -1, substring throws, and the catch turns
            // that into "".
            return AStart.substring(0, AStart.indexOf(endDelimiter));
        } catch (Exception e) {
            return "";
        }
    }

    public static String trimToLength(String in, int length) {
        in = in.trim();
        if (in.length() <= length) {
            return in;
        }
        // A limit of 3 or less cannot hold any text plus "...", so empty is returned.
        if (length <= 3) {
            return "";
        }
        // Keeps room for the three-character "..." suffix, so the result never exceeds length;
        // e.g. length 10 keeps at most 7 chars.
        String sub = in.substring(0, length - 3);
        int lastSpaceIndex = sub.lastIndexOf(' ');
        // Cuts back to the last space to avoid splitting a word; a space at index 0 is ignored so
        // the text is never reduced to just "...".
        if (lastSpaceIndex > 0) {
            sub = sub.substring(0, lastSpaceIndex);
        }
        sub += "...";
        return sub;
    }

    public static boolean isStringEqual(Object me, Object hey) {
        if (me != null) {
            // Non-String arguments never compare equal, even when equals would hold.
            if (me instanceof String && hey instanceof String) {
                return me.equals(hey);
            } else {
                return false;
            }
        } else {
            return hey == null;
        }
    }

    public static String getValueOrEmpty(String obj) {
        return obj == null ? "" : obj;
    }

    public static String getValueOrDefaultIfNullOrEmpty(String obj, String defaultVal) {
        return isNullOrEmpty(obj) ? defaultVal : obj;
    }
}

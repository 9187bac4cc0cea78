package net.sydalor.sdk.ntvutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilTest {
    @Test
    public void subStringStartWithAndWithoutTheMatch() {
        assertEquals("key=value", StringUtil.subStringStart("a key=value", "key"));
        // With false, the match itself is left out of the result.
        assertEquals("=value", StringUtil.subStringStart("a key=value", "key", false));
        // No match and a null source both give "", not null.
        assertEquals("", StringUtil.subStringStart("a key=value", "nope"));
        assertEquals("", StringUtil.subStringStart(null, "key"));
    }

    @Test
    public void subStringDelimitedGivesTheEnclosedText() {
        assertEquals("bold", StringUtil.subStringDelimited("x <b>bold</b>", "<b>", "</b>"));
        // With the same delimiter on both sides, the text between the first two is returned.
        assertEquals("b", StringUtil.subStringDelimited("a|b|c", "|", "|"));
        // A missing closing delimiter gives "", not the rest of the text.
        assertEquals("", StringUtil.subStringDelimited("x <b>bold", "<b>", "</b>"));
    }

    @Test
    public void trimToLengthCutsAtAWordAndAddsDots() {
        // Whitespace is trimmed before the length is checked.
        assertEquals("short", StringUtil.trimToLength("  short  ", 10));
        // "the quick brown fox" is cut to 9 characters at a space, plus dots, giving 12
        // characters.
        assertEquals("the quick...", StringUtil.trimToLength("the quick brown fox", 14));
        // With no space to cut at, 7 letters plus 3 dots fill the limit of 10.
        assertEquals("abcdefg...", StringUtil.trimToLength("abcdefghijklmno", 10));
        // A limit of 3 leaves room only for the dots, so the result is "".
        assertEquals("", StringUtil.trimToLength("abcdef", 3));
    }

    @Test
    public void equalityAndDefaults() {
        assertTrue(StringUtil.isStringEqual("a", "a"));
        assertTrue(StringUtil.isStringEqual(null, null));
        // Non-strings are never equal, even when they have the same value.
        assertFalse(StringUtil.isStringEqual(1, 1));
        assertFalse(StringUtil.isStringEqual(null, "a"));
        assertTrue(StringUtil.isNullOrEmpty(""));
        assertEquals("", StringUtil.getValueOrEmpty(null));
        assertEquals("d", StringUtil.getValueOrDefaultIfNullOrEmpty("", "d"));
        assertEquals("v", StringUtil.getValueOrDefaultIfNullOrEmpty("v", "d"));
    }
}

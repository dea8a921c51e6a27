/*
 * Static helpers for strings that accept null inputs instead of throwing. The three join overloads
 * all end in the Iterator version, and each returns an empty string when given null. The equality
 * checks and the prefix checks treat two nulls as equal. The two-argument and case-insensitive
 * startsWith variants both delegate to the three-argument one.
 */
package com.ixbetro.android.gradle

/**
 * Operations on {@link String} that are
 * null safe.
 */
class StringUtils {
    public static final String EMPTY_STRING = ""

    /**
     * Joins the elements of the provided iterable into a single String
     * containing the provided list of elements.
     *
     * @param elements
     *            the elements to join together.
     * @param delimiter
     *            the string to separate the elements with.
     * @return the joined String.
     */
    static String join(Iterable<Object> elements, String delimiter) {
        if (elements == null) {
            return EMPTY_STRING
        }

        return join(elements.iterator(), delimiter)
    }

    static String join(Object[] elements, String delimiter) {
        if (elements == null) {
            return EMPTY_STRING
        }
        // Groovy's iterator() on an array turns it into an Iterator, so arrays share the same
        // joining loop as Iterables.
        return join(elements.iterator(), delimiter)
    }

    static String join(Iterator<Object> elements, String separator) {
        if (elements == null) {
            return EMPTY_STRING
        }

        StringBuilder joinedString = new StringBuilder(256)
        // An empty iterator skips the loop and yields an empty string; a null element is appended
        // as the text "null" by StringBuilder.append(Object).
        while (elements.hasNext()) {
            joinedString.append(elements.next())
            // The separator is added only when another element follows, so [a, b, c] with ","
            // gives "a,b,c" with no trailing separator; a null separator gives "abc".
            if (elements.hasNext()) {
                if (separator != null) {
                    joinedString.append(separator)
                }
            }
        }

        return joinedString.toString()
    }

    /**
     * Compares two Strings, returning {@code true} if they represent equal sequences of characters.
     * <p>
     * {@code null}s are handled without exceptions. Two {@code null} references are considered equal. The comparison is case
     * sensitive.
     *
     * @param str1  the first string, may be null
     * @param str2  the second string, may be null
     * @return {@code true} if the strings are equal, case sensitive, or both {@code null}
     */
    static boolean equals(String str1, String str2) {
        // A null str1 matches only a null str2; a non-null str1 against a null str2 returns false
        // from String.equals.
        return str1 == null ? str2 == null : str1.equals(str2)
    }

    static boolean equalsIgnoreCase(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equalsIgnoreCase(str2)
    }

    /**
     * Checks if a String is empty ("") or null.
     *
     * @param str  the String to check, may be null
     * @return {@code true} if the String is empty or null
     */
    static boolean isEmpty(String str) {
        return str == null || str.length() == 0
    }

    static String[] split(String str, String separator) {
        if (isEmpty(str)) {
            return str
        }
        // String.split treats separator as a regular expression, so "." would match any character
        // rather than a literal dot.
        return str.split(separator)
    }

    static boolean startsWith(String str, String prefix) {
        // Groovy returns the value of this last expression, giving a case-sensitive check.
        startsWith(str, prefix, false)
    }

    /**
     * Check if a String starts with a specified prefix; optionally case insensitive.
     *
     * @param str  the String to check, may be null
     * @param prefix  the prefix to find, may be null
     * @param ignoreCase  inidicates whether the compare should ignore case
     *  (case insensitive) or not.
     * @return {@code true} if the String starts with the prefix or
     *  both {@code null}
     * @see java.lang.String#startsWith(String)
     */
    static boolean startsWith(String str, String prefix, boolean ignoreCase) {
        if (str == null || prefix == null) {
            // When exactly one argument is null the result is false; when both are null it is
            // true.
            return (str == null && prefix == null)
        }
        // A prefix longer than str can never match, e.g. "abcd" against "abc", so this returns
        // false before comparing characters.
        if (prefix.length() > str.length()) {
            return false
        }
        // Compares the first prefix.length() characters of str with prefix; an empty prefix
        // therefore matches any non-null str.
        return str.regionMatches(ignoreCase, 0, prefix, 0, prefix.length())
    }

    /**
     * Check if a String starts with a specified prefix, case insensitive.
     *
     * @param str  the String to check, may be null
     * @param prefix  the prefix to find, may be null
     * @return {@code true} if the String starts with the prefix, case insensitive, or
     *  both {@code null}
     * @see java.lang.String#startsWith(String)
     */
    static boolean startsWithIgnoreCase(String str, String prefix) {
        return startsWith(str, prefix, true)
    }
}

package com.quarotor.branded.helper;

public class Utility {

    /** The first {@code length} characters of a longer text; a shorter one as it is. */
    public static String truncate(String text, int length) {
        // truncate("abcdef", 3) gives "abc". A null text throws.
        return text.length() > length ? text.substring(0, length) : text;
    }
}

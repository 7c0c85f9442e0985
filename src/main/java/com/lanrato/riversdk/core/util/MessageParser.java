package com.lanrato.riversdk.core.util;

import android.util.Pair;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the codes that a message carries in brackets in front of its text.
 */
public class MessageParser {

    /**
     * The code may not contain "]", and DOTALL lets the text span lines: "[10001]:timeout" gives
     * ("10001", "timeout").
     */
    private static final Pattern CODE_PAIR = Pattern.compile("^\\[([^\\]]*)\\]:?(.*)$", Pattern.DOTALL);

    /**
     * "[20005][3]:x" gives ["20005", "3", "x"]; a single bracket does not match this, while
     * parseCodePair reads "[a][b]:c" as ("a", "[b]:c").
     */
    private static final Pattern CODE_LIST = Pattern.compile("^\\[([^\\]]*)\\]\\[([^\\]]*)\\]:?(.*)$", Pattern.DOTALL);

    /**
     * "[A]:B" (the colon may be missing) as (A, B); null for anything else.
     */
    public static Pair<String, String> parseCodePair(String msg) {
        if (msg == null) {
            return null;
        }
        Matcher matcher = CODE_PAIR.matcher(msg);
        if (!matcher.matches()) {
            return null;
        }
        return new Pair<String, String>(matcher.group(1), matcher.group(2));
    }

    /**
     * "[A][B]:C" (the colon may be missing) as [A, B, C]; null for anything else.
     */
    public static List<String> parseCodeList(String msg) {
        if (msg == null) {
            return null;
        }
        Matcher matcher = CODE_LIST.matcher(msg);
        if (!matcher.matches()) {
            return null;
        }
        return Arrays.asList(matcher.group(1), matcher.group(2), matcher.group(3));
    }
}

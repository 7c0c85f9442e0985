/*
 * Null-tolerant string helpers: isEmpty treats null and "" alike, and valueOf and objectToString
 * both go through String.valueOf, so null becomes "null".
 */
package com.lanrato.riversdk.common.utils;

public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static String valueOf(Object obj) {
        return objectToString(obj);
    }

    /**
     * The text of any object, "null" for null.
     */
    public static String objectToString(Object obj) {
        return String.valueOf(obj);
    }
}

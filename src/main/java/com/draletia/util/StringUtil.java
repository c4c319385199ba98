/*
 * Small static string helpers for cache keys, emptiness checks, capitalisation and truncation.
 */
package com.draletia.util;

public class StringUtil {
    
    /**
     * Returns the text after the last slash, so "a/b/c.png" gives "c.png". With no slash,
     * lastIndexOf returns -1 and the whole string comes back.
     */
    public static String extractCacheKey(String imageUrl) {
        return imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
    }

    public static boolean hasLength(String str) {
        return str != null && !"".equals(str);
    }

    public static String capitalizeFirstChar(String str) {
        return ((str.toUpperCase().charAt(0)) + str.substring(1));
    }

    /**
     * Keeps the result at exactly maxChars including the ellipsis: a 10-character text with
     * maxChars 8 becomes 5 characters plus "...". A null text is returned unchanged.
     */
    public static String truncateText(String text, int maxChars) {
        if(text != null) {
            if(text.length() > maxChars) {
                text = text.substring(0, maxChars - 3) + "...";
            }
        }

        return text;
    }
}

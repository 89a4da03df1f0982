/*
 * Stand-in for the outside wiki-markup library "loom" (not served by any registry; this is not that
 * library): its string helper.
 */
package jp.co.nulab.loom.util;

public final class StringUtils {
    private StringUtils() {
    }

    /** Turns CRLF and lone CR into LF (null stays null). */
    public static String normalizeNewlines(String text) {
        return text == null ? null : text.replace("\r\n", "\n").replace('\r', '\n');
    }
}

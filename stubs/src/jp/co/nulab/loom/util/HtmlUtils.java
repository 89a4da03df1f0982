/*
 * Stand-in for the outside wiki-markup library "loom" (not served by any registry; this is not that
 * library): HTML escaping and URL path encoding for the filters.
 */
package jp.co.nulab.loom.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class HtmlUtils {
    private HtmlUtils() {
    }

    /** Escapes &amp;, &lt;, &gt;, &quot; and &#39;. */
    public static String escape(String s) {
        StringBuilder out = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /** Reverses escape. */
    public static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
            .replace("&amp;", "&");
    }

    /** Encodes a string as one segment of a URL path (UTF-8, spaces as %20). */
    public static String encodePathSegment(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}

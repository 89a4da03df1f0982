package backlog.port.adapter.fulltext;

/**
 * Utility for string operation.
 * 
 *
 */
public class StringUtil {

    private static final char FULLWIDTH_SPACE = 0x3000;
    private static final char HALFWIDTH_SPACE = ' ';

    /**
     * Convert full-width character in string, to half-width.
     * @param in
     * @return
     */
    public static String zen2han(String in) {
        int len = in.length();
        StringBuilder buf = new StringBuilder(len);
        // Output length always equals input length, because each char maps to exactly one char.
        for (int i = 0; i < len; i++) {
            char c = in.charAt(i);
            if (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
                // Std.ascii code '!'-'~'
                if (c <= 0xFF5E && c >= 0xFF01) { // Convert full width to half width correspond do std. ascii
                    c -= 0xFEE0; // 0xFEE0 is different between high-assigned char code and ascii code
                }
            } else if (c == FULLWIDTH_SPACE) { // Full-width space to half-width
                c = HALFWIDTH_SPACE;
            }
            buf.append(c);
        }
        return buf.toString();
    }
}

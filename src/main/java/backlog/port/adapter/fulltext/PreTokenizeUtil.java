package backlog.port.adapter.fulltext;

/**
 * Utility for pre-tokenize.
 * 
 *
 */
public class PreTokenizeUtil {

    /**
     * Align alphanumeric code from Japanese to half-width, and add it to source string, so that
     * ignore full/half-width difference by preTokenize.
     * 
     * @param source target string for preTokenize
     * @return
     */
    public static String tokenizeAlphanumInJapanese(String source) {
        // Example: "ＡＢ1" becomes "ＡＢ1 AB1", so both widths get indexed. Unchanged input is
        // returned as is. Null input throws in zen2han.
        String result = null;
        String hanStr = StringUtil.zen2han(source);
        if (hanStr.equals(source)) {
            result = source;
        } else {
            StringBuilder buf = new StringBuilder();
            buf.append(source);
            buf.append(' ');
            buf.append(hanStr);
            result = buf.toString();
        }
        return result;
    }

}

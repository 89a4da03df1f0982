/*
 * Splits text into overlapping two-character tokens. The first call reads two characters, and each
 * later call reads one and pairs it with the last character of the previous token, so "abcd" gives
 * ab, bc, cd. first, prev and pos carry this state between calls, and reset clears them for a new
 * reader.
 */
package backlog.port.adapter.fulltext;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.Tokenizer;

/**
 * Lucene tokenizer which emits overlapping two-character tokens.
 */
public class BigramTokenizer extends Tokenizer {
    private boolean first = true;
    private char[] prev = new char[2];
    private int pos = 0;

    public BigramTokenizer(Reader in) {
        super(in);
    }

    public Token next(final Token token) throws IOException {
        assert token != null;
        char[] tmp = new char[2];
        if (first) {
            first = false;
            // Input shorter than two characters yields no tokens at all.
            if (input.read(tmp) < 2)
                return null;
        } else {
            char[] tmp2 = new char[1];
            if (input.read(tmp2) < 1)
                return null;
            // TokenStream で出力する文字列
            tmp[0] = prev[1];
            tmp[1] = tmp2[0];
        }

        System.arraycopy(tmp, 0, prev, 0, 2);
        // pos counts tokens, so token n spans offsets n to n+2: "bc" in "abcd" gets 1 to 3.
        int pos = this.pos;
        this.pos++;
        return token.reinit(tmp, 0, 2, pos, pos + 2);
    }

    public void reset(Reader in) throws IOException {
        super.reset(in);
        this.first = true;
        this.prev = new char[2];
        this.pos = 0;
    }

}

/*
 * Lucene analyzer that tokenizes every field with a new BigramTokenizer over the given reader.
 */
package backlog.port.adapter.fulltext;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;

public class BigramAnalyzer extends Analyzer {

    @Override
    public TokenStream tokenStream(String fieldName, Reader reader) {
        return new BigramTokenizer(reader);
    }

}

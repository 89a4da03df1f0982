/*
 * Lucene filter that marks each document holding, in one field, any term from a fixed set. bits
 * and getDocIdSet both size a bitset to maxDoc and pass it an anonymous TermIdGenerator whose
 * handleDoc sets the given document id. generate walks the term dictionary from the field's first
 * term and, for each listed term, steps through the documents that contain it.
 */
package backlog.port.adapter.fulltext;

import java.io.IOException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermDocs;
import org.apache.lucene.index.TermEnum;
import org.apache.lucene.search.DocIdSet;
import org.apache.lucene.search.Filter;
import org.apache.lucene.util.OpenBitSet;

/**
 * Filter for term.<br>
 * This filter chooses acceptable documents only
 * which have one of the terms specified in the given field.
 * 
 *  
 */
public class TermFilter extends Filter {

    private static final long serialVersionUID = 3861748066838741671L;

    private String fieldName;
    private Set<String> termSet;
    
    /**
     * Constructor
     * @param fieldName 
     * @param terms array of acceptable terms 
     */
    public TermFilter(String fieldName, String... terms) {
        // The varargs are copied into a TreeSet, which drops duplicates and sorts them, so
        // toString lists the terms in order.
        this(fieldName, new TreeSet<String>(Arrays.asList(terms)));
    }
    
    /**
     * Constructor
     * @param fieldName 
     * @param terms set of acceptable terms 
     */
    public TermFilter(String fieldName, Set<String> terms) {
        // A null varargs array fails earlier, inside Arrays.asList, before these checks run.
        if (fieldName == null || fieldName.length() == 0) {
            throw new IllegalArgumentException("fieldname must be exists");
        }
        if (terms == null || terms.size() == 0) {
            throw new IllegalArgumentException("At least one value must be exists");
        }
        this.fieldName = fieldName;
        // The unmodifiable set is a view, so later changes to a caller-supplied set still show
        // through.
        this.termSet = Collections.unmodifiableSet(terms);
    }
    
    @Override
    public BitSet bits(IndexReader reader) throws IOException {
        final BitSet bits = new BitSet(reader.maxDoc());
        new TermIdGenerator(fieldName, termSet) { 
            void handleDoc(int docId) { 
                bits.set(docId); 
            } 
        }.generate(reader); 
        return bits; 
    }

    @Override
    public DocIdSet getDocIdSet(IndexReader reader) throws IOException { 
        final OpenBitSet bits = new OpenBitSet(reader.maxDoc());
        new TermIdGenerator(fieldName, termSet) {
            void handleDoc(int docId) {
                bits.set(docId);
            } 
        }.generate(reader); 
        return bits; 
    }
    
    
    static abstract class TermIdGenerator {

        String fieldName;
        Set<String> termSet;

        TermIdGenerator(String fieldName, Set<String> termSet) {
            this.fieldName = fieldName;
            this.termSet = termSet;
        }

        abstract void handleDoc(int id);

        void generate(IndexReader reader) throws IOException {
            
            // The enumeration starts at the first term at or after this field with empty text, so
            // it may already sit in a later field.
            TermEnum te = reader.terms(new Term(fieldName));
            try {
                // A null term means nothing sorts at or after that point, so no document is
                // marked.
                if (te.term() == null) {
                    return;
                }
                TermDocs td = reader.termDocs(); // Reuse TermDocs
                try {
                    do {
                        Term term = te.term();
                        // Terms are sorted by field and then text, so once the field differs no
                        // later term can match. This check filters those terms while the loop runs
                        // on to the end of the dictionary.
                        if (term != null && term.field().equals(fieldName) && termSet.contains(term.text())) {
                            td.seek(te.term()); 
                            // A document holding two listed terms is handed over twice, and
                            // setting its bit again has no further effect.
                            while (td.next()) {
                                handleDoc(td.doc());
                            }
                        }
                    } while (te.next());
                } finally {
                    // The TermDocs is closed before the enumeration, even when handleDoc throws.
                    td.close();
                }
            } finally {
                te.close();
            }
        }
    }
    
    @Override
    public String toString() {
        String clazz = this.getClass().getSimpleName();
        // Joins the sorted terms and cuts the result to 10 characters, so {alpha,beta,gamma}
        // becomes "alpha,b...".
        String termStr = StringUtils.abbreviate(StringUtils.join(termSet, ","), 10);
        return "[" + clazz + " => " + fieldName + " : " + termStr + "]";
    }
        
}

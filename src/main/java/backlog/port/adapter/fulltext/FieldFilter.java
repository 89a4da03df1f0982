package backlog.port.adapter.fulltext;

import java.io.IOException;
import java.util.BitSet;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.DocIdSet;
import org.apache.lucene.search.Filter;
import org.apache.lucene.util.OpenBitSet;

/**
 * Filter for field.<br>
 * This filter make BitSet/DocIdSet to choose acceptable (or not acceptable)
 * document only which has field specified.
 * 
 *
 */
public class FieldFilter extends Filter {

    private static final long serialVersionUID = -209365494836388725L;

    private String field;
    
    private boolean hasField;
    
    /**
     * Construct filter with specified field name.
     * Acceptable filter must have specified field.
     * 
     * @param field
     */
    public FieldFilter(String field) {
        this(field, true);
    }
    /**
     * Construct filter with specified field name.
     * @param field
     * @param hasField if true, acceptable document must have specified field. otherwise must not have.
     */
    public FieldFilter(String field, boolean hasField) {
        this.field = field;
        this.hasField = hasField;
    }
    
    @Override
    public BitSet bits(IndexReader reader) throws IOException {
        // Doc ids run from 0 to maxDoc-1, so maxDoc bits cover every id.
        final BitSet bits = new BitSet(reader.maxDoc());
        // bits and getDocIdSet share one scan and differ only in the bit set they fill.
        new FieldIdGenerator(field, hasField) { 
            void handleDoc(int docId) { 
                bits.set(docId); 
            } 
        }.generate(reader); 
        return bits; 
    }

    @Override
    public DocIdSet getDocIdSet(IndexReader reader) throws IOException { 
        final OpenBitSet bits = new OpenBitSet(reader.maxDoc());
        new FieldIdGenerator(field, hasField) {
            void handleDoc(int docId) {
                bits.set(docId);
            } 
        }.generate(reader); 
        return bits; 
    }
    
    /**
     * Generator for document IDs which have specified field.<br>
     * Subclasses must implement handleDoc(), which makes BitSet/DocIdSet to
     * identify a document has specified field.
     * 
     *
     */
    static abstract class FieldIdGenerator {

        String field;
        boolean hasField;

        FieldIdGenerator(String field, boolean hasField) {
            this.field = field;
            this.hasField = hasField;
        }
        
        abstract void handleDoc(int id);

        /**
         * Loads every live document, so the cost grows with index size. Only stored fields are
         * returned by document(), so an indexed but unstored field counts as absent.
         */
        void generate(IndexReader reader) throws IOException {
            int max = reader.maxDoc();
            for (int id = 0; id < max; id++) {
                // Deleted documents are never set, even when hasField is false.
                if (!reader.isDeleted(id)) {
                    Document doc = reader.document(id);
                    Field f = doc.getField(field);
                    // With hasField false, a live document lacking the field is accepted.
                    boolean shouldOutput = (hasField == true && f != null) || (hasField == false && f == null);
                    if (shouldOutput) {
                        handleDoc(id);
                    }
                }
            }
        }
        
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return "[FieldFilter => " + field + " : " + hasField + "]";
    }
    
}

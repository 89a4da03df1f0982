/*
 * Provides Lucene helpers: close methods that ignore null and let an IOException propagate,
 * escaping of user text for the query parser, and analyzer factories.
 */
package backlog.port.adapter.fulltext

import java.io.IOException

import org.apache.lucene.analysis.Analyzer
import org.apache.lucene.index.{IndexReader, IndexWriter}
import org.apache.lucene.queryParser.QueryParser
import org.apache.lucene.search.Searcher
import org.apache.lucene.store.Directory

object LuceneUtil {

  @throws[IOException]
  def close(writer: IndexWriter): Unit = {
    if (writer != null) {
      writer.close()
    }
  }

  @throws[IOException]
  def close(reader: IndexReader): Unit = {
    if (reader != null) {
      reader.close()
    }
  }

  @throws[IOException]
  def close(directory: Directory): Unit = {
    if (directory != null) {
      directory.close()
    }
  }

  @throws[IOException]
  def close(searcher: Searcher): Unit = {
    if (searcher != null) {
      searcher.close()
    }
  }

  def escape(in: String): String = {
    // Leading and trailing whitespace is removed before query parser special characters are
    // escaped.
    QueryParser.escape(in.trim)
  }

  /**
   * Both factories return a new BigramAnalyzer on each call, so queries are tokenized the same way
   * as indexed text.
   */
  def createQueryAnalyzer: Analyzer = {
    new BigramAnalyzer()
  }

  def createIndexWriterAnalyzer: Analyzer = {
    new BigramAnalyzer()
  }
}

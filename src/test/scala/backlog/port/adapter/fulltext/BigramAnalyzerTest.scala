/*
 * Runs the index-writer analyzer from LuceneUtil over text and checks that it emits each pair of
 * adjacent characters with its offsets.
 */
package backlog.port.adapter.fulltext

import java.io.StringReader

import org.apache.lucene.analysis.Token
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class BigramAnalyzerTest {

  private def tokens(text: String): List[(String, Int, Int)] = {
    val ts = LuceneUtil.createIndexWriterAnalyzer.tokenStream("summary", new StringReader(text))
    // next returns null after the last token; "課題管理" (4 chars) gives 3 pairs.
    Iterator.continually(ts.next(new Token())).takeWhile(_ != null)
      .map(t => (t.term(), t.startOffset(), t.endOffset())).toList
  }

  @Test
  def cutsTextIntoOverlappingPairs(): Unit = {
    assertEquals(List(("課題", 0, 2), ("題管", 1, 3), ("管理", 2, 4)), tokens("課題管理"))
    assertEquals(List("ab", "bc"), tokens("abc").map(_._1))
  }

  @Test
  def textShorterThanTwoCharsGivesNoToken(): Unit = {
    assertEquals(Nil, tokens("a"))
    assertEquals(Nil, tokens(""))
  }
}

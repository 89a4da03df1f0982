/*
 * Checks the Lucene query text that QueryBuilder makes from a search keyword. It also checks that
 * toQueryString encodes numbers so they sort as strings in numeric order.
 */
package backlog.port.adapter.fulltext

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.function.Executable

class QueryBuilderTest {

  /**
   * Calls .get, so it needs at least one field; with none, createQuery gives None.
   */
  private def query(keyword: String, fields: String*): String = new QueryBuilder().createQuery(keyword, fields).get.toString

  @Test
  def wordsAreAllRequiredAndLongWordsBecomeBigramPhrases(): Unit = {
    assertEquals("+summary:課題 +summary:管理", query("課題 管理", "summary"))
    assertEquals("summary:\"課題 題管 管理\"", query("課題管理", "summary"))
    // Each word is required, and its fields are ORed together.
    assertEquals("+(summary:課題 comment:課題) +(summary:管理 comment:管理)", query("課題 管理", "summary", "comment"))
    assertEquals(None, new QueryBuilder().createQuery("課題", Nil))
  }

  @Test
  def fullWidthAndUpperCaseAreFoldedButOrAndNotStayOperators(): Unit = {
    assertEquals("summary:\"ab bc\"", query("ＡＢＣ", "summary"))
    // OR leaves both clauses optional, and NOT prohibits the second.
    assertEquals("summary:\"fo oo\" summary:\"ba ar\"", query("Foo OR Bar", "summary"))
    assertEquals("+summary:\"fo oo\" -summary:\"ba ar\"", query("foo NOT bar", "summary"))
  }

  @Test
  def querySyntaxIsTakenLiterally(): Unit = {
    // + and parentheses stay as characters, so the 6 chars of "a+b(c)" give 5 pairs.
    assertEquals("summary:\"a+ +b b( (c c)\"", query("a+b(c)", "summary"))
    // a dangling operator fails to parse, and the keyword is parsed again in lower case
    assertEquals("+summary:\"se er rv ve er\" +summary:or", query("server OR", "summary"))
  }

  @Test
  def numbersBecomeStringsInNumericOrder(): Unit = {
    val xs = Seq(-99999999.5, -1.5, -0.00001, 0, 2, 10, 99999999.5)
    assertEquals(xs.map(QueryBuilder.toQueryString), xs.map(QueryBuilder.toQueryString).sorted)
    // numberMax itself lies outside the accepted range.
    assertThrows(classOf[IllegalArgumentException], new Executable { def execute(): Unit = QueryBuilder.toQueryString(QueryBuilder.numberMax) })
  }
}

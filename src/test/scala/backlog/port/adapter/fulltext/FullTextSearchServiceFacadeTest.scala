/*
 * Writes issues into the per-space index through FullTextSearchServiceFacade and checks keyword
 * search, custom-field queries and sorting, and the errors for missing indexes and bad input. It
 * also reads wiki and issue documents back from Solr over HTTP. Every test uses the space numbered
 * base, a fresh number, and issue, field and page ids are offset from base so runs do not collide.
 */
package backlog.port.adapter.fulltext

import java.time.temporal.ChronoUnit
import java.time.{ LocalDate, ZoneId, ZonedDateTime }

import backlog.TestServers
import backlog.domain.model.customfield._
import backlog.domain.model.customfield.definition._
import backlog.domain.model.customfield.value._
import backlog.domain.model.issue.{ Issue, IssueId, IssueKey }
import backlog.domain.model.project._
import backlog.domain.model.space.SpaceId
import backlog.domain.model.wiki.{ Wiki, WikiId }
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.function.Executable
import play.api.libs.json.{ JsObject, Json }

/** Issues in Lucene (one index per space, under indexing.luceneIndexHome) and wiki pages in Solr. */
class FullTextSearchServiceFacadeTest {

  private val search = TestServers.instance[FullTextSearchServiceFacade]
  private val now = ZonedDateTime.now(ZoneId.of("Asia/Tokyo")).truncatedTo(ChronoUnit.SECONDS)
  private val project = ProjectId(1)
  private val base = TestServers.unique()
  private val space = SpaceId(base)

  /**
   * Only id, summary, description and custom values vary. The key handed to addIssueIndex is a
   * separate string such as "FTS-2", which the keyword "fts-2" matches.
   */
  private def issue(id: Int, summary: String, description: String, values: List[CustomFieldValue] = Nil) =
    Issue(IssueId(id), project, IssueKey("FTS", id), IssueType(IssueTypeId(1), project, "Bug", None, "#990000", None, now, None, now),
      Nil, summary, description, Status.Open, None, Priority.Normal, Nil, Nil, None, None, None, None, None, None,
      values, None, now, None, now)

  /**
   * Wraps the by-name body for JUnit's assertThrows and returns the exception it threw.
   */
  private def fails[T <: Throwable](c: Class[T])(f: => Any): T = assertThrows(c, new Executable { def execute(): Unit = f })

  private def ids(xs: Int*) = xs.map(IssueId(_)).toList

  @Test
  def findsIssuesByKeywordUntilReindexedOrDeleted(): Unit = {
    val text = InputTextField(CustomFieldId(base), project, Nil, false, "Client", "", None, TextCustomFieldProperty(), None, now, None, now)
    search.addIssueIndex(space, issue(base + 1, "課題管理の検索", "Lucene index of English text"), "FTS-1", Seq("コメントです"))
    search.addIssueIndex(space, issue(base + 2, "Deploy the server", "サーバーを再起動する"), "FTS-2", Seq("Rollback plan", "ready"))
    search.addIssueIndex(space, issue(base + 3, "Other", "nothing",
      List(InputTextValue(text, Some("顧客 Acme"), None, None))), "FTS-3", Nil)

    // 課題管理 matches as a bigram phrase, and ENGLISH matches regardless of case.
    assertEquals(ids(base + 1), search.findIssueIds(space, "課題管理", false))
    assertEquals(ids(base + 1), search.findIssueIds(space, "ENGLISH", false))
    assertEquals(ids(base + 2), search.findIssueIds(space, "再起動", false))
    // Both words are required, and they come from two different comments of the same issue.
    assertEquals(ids(base + 2), search.findIssueIds(space, "plan ready", false))
    assertEquals(ids(base + 2), search.findIssueIds(space, "fts-2", false))
    assertEquals(Set(base + 1, base + 2), search.findIssueIds(space, "server OR lucene", false).map(_.value).toSet)
    assertEquals(ids(base + 2), search.findIssueIds(space, "server NOT lucene", false))
    // acme appears only in a custom text value, so it is found only when the last flag is true.
    assertEquals(Nil, search.findIssueIds(space, "acme", false))
    assertEquals(ids(base + 3), search.findIssueIds(space, "acme", true))
    // An empty keyword gives Nil, while a blank one throws ParseException.
    assertEquals(Nil, search.findIssueIds(space, "", false))
    // Indexing a text value also creates that field's sort index.
    assertTrue(search.hasFieldIndex(space, search.customFieldSortIndexName(text.id)))

    // Re-adding base + 1 replaces its document, so the old summary no longer matches; deleting
    // base + 2 drops it from every search.
    search.addIssueIndex(space, issue(base + 1, "Renamed", "Lucene index of English text"), "FTS-1", Nil)
    search.deleteLuceneIssueIndex(space, IssueId(base + 2))
    assertEquals(Nil, search.findIssueIds(space, "課題管理", false))
    assertEquals(ids(base + 1), search.findIssueIds(space, "renamed english", false))
    assertEquals(Nil, search.findIssueIds(space, "再起動", false))
  }

  @Test
  def findsIssuesByCustomFieldQueryInFieldOrder(): Unit = {
    def id(n: Int) = CustomFieldId(base + n)
    val text = TextAreaField(id(1), project, Nil, false, "Memo", "", None, TextCustomFieldProperty(), None, now, None, now)
    val num = NumericField(id(2), project, Nil, false, "Cost", "", None, NumericCustomFieldProperty(None, None, None, None), None, now, None, now)
    val date = DateField(id(3), project, Nil, false, "Due", "", None, DateCustomFieldProperty(None, None, None), None, now, None, now)
    val list = CheckBoxField(id(4), project, Nil, false, "Tags", "", None,
      ListCustomFieldProperty(List(ListItem(1, "one", 1), ListItem(2, "two", 2)), false, false), None, now, None, now)
    val (a, b, c) = (base + 1, base + 2, base + 3)
    search.addIssueIndex(space, issue(a, "a", "a", List(TextAreaValue(text, Some("beta"), None, None),
      NumericValue(num, Some(5), None, None), DateValue(date, Some(LocalDate.of(2024, 1, 10)), None, None),
      CheckBoxValue(list, Seq(1), None, None, None))), "FTS-1", Nil)
    search.addIssueIndex(space, issue(b, "b", "b", List(TextAreaValue(text, Some("alpha"), None, None),
      NumericValue(num, Some(-1.5), None, None), DateValue(date, Some(LocalDate.of(2024, 3, 1)), None, None),
      CheckBoxValue(list, Seq(2), None, None, None))), "FTS-2", Nil)
    search.addIssueIndex(space, issue(c, "c", "c", List(TextAreaValue(text, Some("gamma"), None, None),
      NumericValue.empty(num), CheckBoxValue.empty(list))), "FTS-3", Nil)
    // These are the candidate ids, and results are limited to them.
    val all = Array(a, b, c).map(IssueId(_))
    def find(q: CustomFieldQuery*) = search.findIssueIdsAttributeQuery(space, q, all, None).map(_.value).toSet

    // Ranges are inclusive at both ends: min 0 gives a (5) only, -1.5..5 gives a and b, and Feb
    // 1..Mar 1 gives b (Mar 1). c has no number or date.
    assertEquals(Set(a), find(NumericCustomFieldQuery(num, Some(0), None)))
    assertEquals(Set(a, b), find(NumericCustomFieldQuery(num, Some(-1.5), Some(5))))
    assertEquals(Set(b), find(DateCustomFieldQuery(date, Some(LocalDate.of(2024, 2, 1)), Some(LocalDate.of(2024, 3, 1)))))
    assertEquals(Set(a), find(ListCustomFieldQuery(list, Seq(1), false)))
    // With the last flag true, c, which has no checked item, matches along with b.
    assertEquals(Set(b, c), find(ListCustomFieldQuery(list, Seq(2), true)))
    assertEquals(Set(b), find(TextCustomFieldQuery(text, "ALPHA")))
    // Queries are ANDed: alpha is only b and item 1 is only a, so nothing is left.
    assertEquals(Set(), find(TextCustomFieldQuery(text, "alpha"), ListCustomFieldQuery(list, Seq(1), false)))
    // With no query, every candidate id is returned.
    assertEquals(Set(a, b), search.findIssueIdsAttributeQuery(space, Nil, all.take(2), None).map(_.value).toSet)

    val textSort = search.customFieldSortIndexName(text.id)
    // Ordered by the text value: alpha (b), beta (a), gamma (c).
    assertEquals(ids(b, a, c), search.findIssueIdsAttributeQuery(space, Nil, all, Some(textSort)))
    // Ordered by number, b (-1.5) comes before a (5); c has no number and drops out.
    assertEquals(ids(b, a), search.findIssueIdsAttributeQuerySort(space, all, CustomFieldLuceneQuery.indexName(num.id)))
    // more ids than a boolean query takes: they are matched by a TermFilter instead
    val many = Array.tabulate(1100)(i => IssueId(b + i))
    // many starts at b, so it holds b and c but not a; c has no number, so b alone comes back.
    assertEquals(ids(b), search.findIssueIdsAttributeQuerySort(space, many, CustomFieldLuceneQuery.indexName(num.id)))
  }

  @Test
  def rejectsMissingIndexBlankKeywordAndSortOnOtherFields(): Unit = {
    val none = SpaceId(TestServers.unique())
    assertFalse(search.hasFieldIndex(none, "summary"))
    // A space never indexed has no field index, and searching it throws FileNotFoundException.
    fails(classOf[java.io.FileNotFoundException])(search.findIssueIds(none, "word", false))
    search.addIssueIndex(space, issue(base + 1, "x", "x"), "FTS-1", Nil)
    fails(classOf[org.apache.lucene.queryParser.ParseException])(search.findIssueIds(space, "  ", false))
    // Sorting accepts only a custom field's sort index, so summary is refused.
    fails(classOf[IllegalArgumentException])(search.findIssueIdsAttributeQuery(space, Nil, Array(IssueId(base + 1)), Some("summary")))
  }

  private val solr = s"http://${TestServers.configuration.indexing.solrHost}/solr"

  /**
   * Selects documents by id with Solr's JSON writer and returns the response's docs array.
   */
  private def solrDocs(core: String, id: Int): Seq[JsObject] = {
    val body = scala.io.Source.fromURL(s"$solr/$core/select?q=id:$id&wt=json", "UTF-8").mkString
    (Json.parse(body) \ "response" \ "docs").as[Seq[JsObject]]
  }

  @Test
  def keepsWikiPagesInSolr(): Unit = {
    val p = Project(ProjectId(base), space, "WIKI", 0, "Wiki", None, false, false, false, false, false, None, None, None, None, now, None, now)
    val updated = ZonedDateTime.of(2024, 5, 1, 21, 34, 56, 0, ZoneId.of("Asia/Tokyo"))
    val page = Wiki(WikiId(base), space, p.id, "ホーム Home", Nil, Some("本文 body"), None, now, None, updated)
    assertEquals(200, search.addPageIndex(space, p, page))
    // Adding the same page again replaces its document, and content None is stored as an empty
    // string.
    assertEquals(200, search.addPageIndex(space, p, page.copy(name = "Renamed", content = None)))
    assertEquals(200, search.optimizePageIndex())
    // All fields come back as strings, and updated 21:34:56 at +09:00 is stored as 12:34:56, that
    // is in UTC.
    assertEquals(Seq(Json.obj("idStr" -> s"$base", "id" -> s"$base", "spaceId" -> s"$base", "projectId" -> s"$base",
      "name" -> "Renamed", "content" -> "", "projectKey" -> "WIKI", "updated" -> "2024-05-01 12:34:56")), solrDocs("wiki", base))

    assertEquals(200, search.deletePageIndex(page.id))
    assertEquals(Nil, solrDocs("wiki", base))
  }

  @Test
  def deletesIssueFromSolrAndReturnsStatusOfFailures(): Unit = {
    // A bare document is posted straight to the issue core with commit=true, so the select finds
    // it at once.
    val post = new java.net.URL(s"$solr/issue/update/json?commit=true").openConnection().asInstanceOf[java.net.HttpURLConnection]
    post.setDoOutput(true)
    post.setRequestProperty("Content-Type", "application/json")
    post.getOutputStream.write(s"""{"add": {"doc": {"id": "$base"}}}""".getBytes("UTF-8"))
    assertEquals(200, post.getResponseCode)
    assertEquals(1, solrDocs("issue", base).size)
    assertEquals(200, search.deleteSolrIssueIndex(IssueId(base)))
    assertEquals(Nil, solrDocs("issue", base))

    val c = TestServers.configuration
    // A solrHost with an extra path segment makes Solr answer 404, and optimizePageIndex returns
    // that status instead of throwing.
    val wrongPath = new SolrService(c.copy(indexing = c.indexing.copy(solrHost = c.indexing.solrHost + "/none")), null, null)
    assertEquals(404, wrongPath.optimizePageIndex())
  }
}

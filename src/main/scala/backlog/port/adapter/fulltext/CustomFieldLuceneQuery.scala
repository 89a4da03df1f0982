/*
 * Turns a custom-field search condition into a Lucene Query. The companion's apply picks a wrapper
 * by the condition's type (text, numeric, date or list), and each wrapper queries the field named
 * by the prefix plus the custom field id. isQueryEmpty reports whether the condition carries any
 * criteria at all.
 */
package backlog.port.adapter.fulltext

import backlog.domain.model.customfield._
import backlog.domain.model.customfield.definition.CustomFieldId
import org.apache.lucene.index.Term
import org.apache.lucene.search._
import org.apache.lucene.search.BooleanClause.Occur

abstract class CustomFieldLuceneQuery {

  def isQueryEmpty: Boolean
  def getSearchQuery(): Query

  def indexName(customFieldId: CustomFieldId): String = CustomFieldLuceneQuery.indexName(customFieldId)
}

object CustomFieldLuceneQuery {

  def indexName(customFieldId: CustomFieldId): String = s"${LuceneService.attributeIndexPrefix}$customFieldId"

  def sortIndexName(customFieldId: CustomFieldId): String =
    s"${LuceneService.attributeIndexPrefix}${customFieldId}_sort"

  /**
   * Only these four condition types are matched; any other CustomFieldQuery subtype raises a
   * MatchError.
   */
  def apply(customFieldQuery: CustomFieldQuery): CustomFieldLuceneQuery = customFieldQuery match {
    case x: TextCustomFieldQuery    => TextCustomFieldLuceneQuery(x)
    case x: NumericCustomFieldQuery => NumericCustomFieldLuceneQuery(x)
    case x: DateCustomFieldQuery    => DateCustomFieldLuceneQuery(x)
    case x: ListCustomFieldQuery    => ListCustomFieldLuceneQuery(x)
  }
}

case class TextCustomFieldLuceneQuery(wrap: TextCustomFieldQuery) extends CustomFieldLuceneQuery {
  import wrap._

  override def getSearchQuery(): Query = {
    val builder = new QueryBuilder
    builder.createQuery(text, Seq(indexName(customField.id))).get
  }

  /**
   * Whitespace-only text such as "  " counts as empty.
   */
  override def isQueryEmpty: Boolean = text.trim.isEmpty
}

case class NumericCustomFieldLuceneQuery(wrap: NumericCustomFieldQuery) extends CustomFieldLuceneQuery {
  import wrap._

  override def getSearchQuery(): Query = {
    val name     = indexName(customField.id)
    // Bounds are converted to the indexed string form so the range compares strings. A missing
    // bound becomes null, which leaves that end of the range open.
    val lowerVal = begin map QueryBuilder.toQueryString
    val upperVal = end map QueryBuilder.toQueryString

    // Both ends are inclusive, so begin Some(5) with end None matches every value of 5 or more.
    new ConstantScoreRangeQuery(name, lowerVal.orNull, upperVal.orNull, true, true)
  }

  override def isQueryEmpty: Boolean = begin.isEmpty && end.isEmpty
}

case class DateCustomFieldLuceneQuery(wrap: DateCustomFieldQuery) extends CustomFieldLuceneQuery {
  import wrap._

  override def getSearchQuery(): Query = {
    val name     = indexName(customField.id)
    // Dates are converted the same way; an absent begin or end leaves that side unbounded.
    val lowerVal = begin map QueryBuilder.localDateToString
    val upperVal = end map QueryBuilder.localDateToString

    new ConstantScoreRangeQuery(name, lowerVal.orNull, upperVal.orNull, true, true)
  }

  override def isQueryEmpty: Boolean = begin.isEmpty && end.isEmpty
}

case class ListCustomFieldLuceneQuery(wrap: ListCustomFieldQuery) extends CustomFieldLuceneQuery {
  import wrap._

  override def getSearchQuery(): Query = {
    val container = new BooleanQuery()
    val name      = indexName(customField.id)

    // Each id adds a SHOULD clause, so a document matching any one listed id matches.
    for (id <- ids) {
      val term = new Term(name, String.valueOf(id))
      container.add(new TermQuery(term), Occur.SHOULD)
    }
    if (unset) {
      // The unset option ORs in all documents, narrowed by FieldFilter on this field.
      val unset = new FilteredQuery(new MatchAllDocsQuery(), new FieldFilter(name, false))
      container.add(unset, Occur.SHOULD)
    }

    container
  }

  /**
   * The query is empty only with no ids and unset false.
   */
  override def isQueryEmpty: Boolean = ids.isEmpty && !unset
}

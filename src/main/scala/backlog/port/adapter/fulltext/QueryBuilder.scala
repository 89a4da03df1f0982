/*
 * Builds Lucene queries for full-text issue search by adding clauses to one shared BooleanQuery,
 * with an optional cached id filter. Callers chain the add overloads and then call get, which
 * reads the container and filter as they stand at that moment. createQuery turns a search
 * expression into a parsed query over one or more fields after width conversion, selective
 * lowercasing and escaping. The companion object formats strings, dates and numbers into fixed
 * forms for query terms.
 */
package backlog.port.adapter.fulltext

import java.math.{BigDecimal => JavaBigDecimal, RoundingMode}
import java.text.DecimalFormat
import java.time.{LocalDate, ZoneId}
import java.util

import org.apache.commons.lang3.StringUtils
import org.apache.lucene.index.Term
import org.apache.lucene.queryParser.{MultiFieldQueryParser, ParseException, QueryParser}
import org.apache.lucene.search.BooleanClause.Occur
import org.apache.lucene.search._

class QueryBuilder {

  /**
   * Every add overload puts its clause here as MUST, so all conditions combine with AND, and
   * clauses build up for the builder's lifetime.
   */
  val container = new BooleanQuery()

  var filter: Option[Filter] = None

  /**
   * The query is wrapped in a FilteredQuery only when an id list was too large to express as
   * clauses.
   */
  def get: Query = {
    filter match {
      case None => container
      case Some(ft) => new FilteredQuery(container, new CachingWrapperFilter(ft))
    }
  }

  def add(queries: Seq[CustomFieldLuceneQuery]): QueryBuilder = {
    if (0 < queries.length) {
      val must = Occur.MUST
      // Empty queries are skipped, so a sequence made up only of empty queries adds no clause.
      queries.filter(!_.isQueryEmpty).foreach { query =>
        container.add(query.getSearchQuery(), must)
      }
    }
    this
  }

  def add(issueId: Array[Int]): QueryBuilder = {
    if (0 < issueId.length) {
      // 節数の上限を超える場合はクエリーではなくフィルターで絞り込む
      if (issueId.length <= BooleanQuery.getMaxClauseCount()) {
        // Ids are combined with OR inside a nested query that is itself MUST; for example, [3, 7]
        // matches id 3 or id 7.
        val base = new BooleanQuery()
        issueId.foreach { id =>
          base.add(new TermQuery(new Term("id", String.valueOf(id))), Occur.SHOULD)
        }
        container.add(base, Occur.MUST)
      }
      else {
        val terms = new util.TreeSet[String]()
        issueId.foreach { id => terms.add(id.toString) }
        // A later oversized call replaces any earlier filter instead of combining with it.
        filter = Some(new TermFilter("id", terms))
      }
    }
    this
  }

  def add(field: String): QueryBuilder = {
    // Both bounds are null, so the range is open at both ends and matches documents that have any
    // term in the field.
    val range: Query = new ConstantScoreRangeQuery(field, null, null, false, false)
    container.add(range, Occur.MUST)
    this
  }

  /**
   * 指定された値からクエリーを生成し返却する。
   * 生成されるクエリーはすべてAND条件で組み合わせられる。
   * @param origin 検索式
   * @param field 検索対象フィールド
   * @return
   */
  def createQuery(origin: String, field: Seq[String]): Option[Query] = {
    if (field.isEmpty) {
      None
    }
    else {
      val queryStrOrg = createQueryString(origin)
      val analyzer = LuceneUtil.createQueryAnalyzer
      val parser = field.length match {
        case cnt if 1 < cnt => new MultiFieldQueryParser(field.toArray, analyzer)
        case _ => new QueryParser(field(0), analyzer)
      }
      parser.setAllowLeadingWildcard(true)
      // デフォルト検索オペレータをANDに変更
      parser.setDefaultOperator(QueryParser.Operator.AND)

      try {
        Some(parser.parse(queryStrOrg))
      }
      catch {
        // The retry lowercases the whole input, so NOT and OR become plain words. A second
        // ParseException is not caught and reaches the caller.
        case e: ParseException => {
          val queryStr = createQueryString(origin.toLowerCase())
          Some(parser.parse(queryStr))
        }
      }
    }
  }

  def createQueryString(queryStrOrg: String): String = {
    val han = StringUtil.zen2han(queryStrOrg)
    val targetStr: String = lowerCaseExcludeOrNot(han)
    LuceneUtil.escape(targetStr)
  }

    /**
     * 論理和(OR)/論理否定(NOT)の場合、それらの演算子が機能するよう大文字のまま解釈させる
     * それ以外の場合はすべて小文字に変換する
     */
  def lowerCaseExcludeOrNot(s: String): String = {
    // This is a substring test, so "ORANGE" also takes the split path. Only standalone tokens stay
    // uppercase: "Foo OR Bar" becomes "foo OR bar", with whitespace collapsed to single spaces.
    if (s.contains("NOT") || s.contains("OR")) {
      val splitted = StringUtils.split(s).toSeq
      splitted.map(v => v match {
        case "NOT" => v
        case "OR" => v
        case _ => v.toLowerCase
      }).mkString(" ")
    } else {
      s.toLowerCase
    }
  }

}

object QueryBuilder {
  val numberMax = 100000000

  def defaultString(str: String): String = {
    // A null input becomes an empty string before lowercasing.
    PreTokenizeUtil.tokenizeAlphanumInJapanese(StringUtils.lowerCase(StringUtils.defaultString(str)))
  }

  def localDateToString(localDate: LocalDate) = {
    // Uses midnight in the JVM's default zone, at second resolution.
    timeToString(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant.toEpochMilli)
  }

  def timeToString(time: Long) = {
    org.apache.lucene.document.DateTools.timeToString(time, org.apache.lucene.document.DateTools.Resolution.SECOND)
  }

  /**
   * 数値を数値型フィールドのクエリー文字列表現に変換する
   *
   * @param number 変換する値
   * @return 数値のクエリー文字列表現
   */
  def toQueryString(number: Double): String = {
    val dec = new DecimalFormat("00000000.0000")
    // Accepts values from -100000000 up to, but not including, 100000000. A negative value is
    // offset by numberMax and floored to four places: -1.5 becomes "M99999998.5000". Other values
    // get the prefix "P": 12.5 becomes "P00000012.5000".
    number match {
      case num if num < 0 => {
        val added = new JavaBigDecimal(numberMax).add(new JavaBigDecimal(number))
        if (added.compareTo(JavaBigDecimal.ZERO) < 0) {
          throw new IllegalArgumentException(s"${number}がシステムで許容出来る値の範囲を越えています")
        }
        "M" + dec.format(added.setScale(4, RoundingMode.FLOOR))
      }
      case _ => {
        if (new JavaBigDecimal(numberMax).compareTo(new JavaBigDecimal(number)) <= 0) {
          throw new IllegalArgumentException(s"${number}がシステムで許容出来る値の範囲を越えています")
        }
        "P" + dec.format(number)
      }
    }
  }

}

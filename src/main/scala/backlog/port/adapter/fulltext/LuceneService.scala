/*
 * Keeps one Lucene index per space in a folder under luceneIndexHome and answers searches on it
 * with lists of issue ids. Adds and deletes first take a lock object shared by every call on the
 * same folder, then open a fresh IndexWriter that `using` closes when done. Adding an issue
 * replaces any document with the same id, and may also optimize the index, at most once per
 * optimizePeriodSec, tracked by the modified time of a marker file. Each search opens its own
 * searcher and returns distinct ids in hit order. Custom field values go into one shared keyword
 * field and into separate per-field entries, which the attribute queries filter and sort on.
 */
package backlog.port.adapter.fulltext

import javax.inject.Inject

import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.customfield.definition.CustomFieldId
import backlog.domain.model.customfield.value._
import backlog.domain.model.customfield._
import backlog.domain.model.issue._
import backlog.domain.model.space.SpaceId
import com.typesafe.scalalogging.LazyLogging
import backlog.port.adapter.fulltext.LuceneService._
import backlog.support.Using
import org.apache.commons.io.FileUtils
import org.apache.lucene.search._
import org.apache.lucene.document.{Document, Field => LuceneField}
import org.apache.lucene.index._
import org.apache.lucene.store.{Directory, FSDirectory}

import java.io._
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

class LuceneService @Inject()(configuration: BacklogConfiguration) extends LazyLogging with Using {
  /**
   * Wait limit in milliseconds for the index write lock; it is applied JVM-wide below.
   */
  val writeLockTimeout = 30000L

  private val analyzer = new BigramAnalyzer()

  val luceneIndexHome = configuration.indexing.luceneIndexHome

  val expirationTimeSeconds = configuration.indexing.expirationTimeSeconds

  // Optimizeの際の最大セグメント数を指定
  val maxNumSegments = 5

  val optimizePeriodSec = configuration.indexing.optimizePeriodSec

  val lastOptimizedFileName = "last_optimized"

  /**
   * Maps an index folder path to the single object that add and delete synchronize on for that
   * folder.
   */
  private val lockMap = new ConcurrentHashMap[String, Object]()

  // This is a static setting, so it also changes the default for every IndexWriter created
  // elsewhere in the same JVM.
  IndexWriter.setDefaultWriteLockTimeout(writeLockTimeout)

  def customFieldSortIndexName(customFieldId: CustomFieldId): String =
    CustomFieldLuceneQuery.sortIndexName(customFieldId)

  /**
   * Gives false for a missing or empty index rather than opening a reader on it; otherwise checks
   * the indexed field names through a read-only reader.
   */
  def hasFieldIndex(spaceId: SpaceId, field: String): Boolean =
    if (existIndexDirectory(spaceId)) {
      using(getDirectory(spaceId)) { directory =>
        using(IndexReader.open(directory, true)) { reader =>
          reader.getFieldNames(IndexReader.FieldOption.INDEXED).contains(field)
        }
      }
    } else {
      false
    }

  /**
   * Issues in the same space are written one at a time because of the lock; different spaces can
   * be written in parallel.
   */
  def addIssueIndex(
      spaceId: SpaceId,
      issue: Issue,
      issueKey: String,
      commentContents: Seq[String]
  ): Unit = {
    val indexDir = getIndexDirectory(spaceId)
    getLock(indexDir).synchronized {
      using(getDirectory(spaceId)) { directory =>
        using(createIndexWriter(directory)) { writer =>
          logger.debug(s"インデクシング開始 [indexDir=${indexDir.getAbsolutePath}]")

          val issueDocument = createIssueDocument(issue, issueKey, commentContents)

          logger.debug(
            s"課題ID=${issueDocument.get("id")}のインデックスを追加"
          )
          // updateDocument removes every document whose exact "id" term matches, then adds the new
          // one, so re-indexing an issue leaves one copy.
          writer.updateDocument(new Term("id", issueDocument.get("id")), issueDocument)

          // Optimizing merges the index down to at most maxNumSegments segments, and needOptimize
          // limits how often this happens.
          if (needOptimize(indexDir)) {
            val t1: Long = System.currentTimeMillis
            writer.optimize(maxNumSegments)
            logger.info("optimize elapsed time: " + (System.currentTimeMillis - t1) + " msec")
          } else {
            logger.info(s"not need optimize: [${indexDir.getAbsolutePath}]")
          }

          logger.debug(s"インデクシング完了 [index=${indexDir.getAbsolutePath}]")
        }
      }
    }
  }

  def deleteIssueIndex(spaceId: SpaceId, issueId: IssueId): Unit = {
    val indexDir = getIndexDirectory(spaceId)
    getLock(indexDir).synchronized {
      using(getDirectory(spaceId)) { directory =>
        using(createIndexWriter(directory)) { writer =>
          logger.debug(s"アンインデクシング開始 [indexDir=${indexDir.getAbsolutePath}]")

          // Works only because "id" is indexed without analysis, so the term matches the raw id
          // string.
          val term = new Term("id", issueId.toString)
          writer.deleteDocuments(term)

          logger.debug(s"アンインデクシング完了 [index=${indexDir.getAbsolutePath}]")
        }
      }
    }
  }

  /**
   * Gives an empty list for an empty keyword or when the builder makes no query from it.
   */
  def findIssueIds(spaceId: SpaceId, keyword: String, useAttribute: Boolean): List[IssueId] =
    if (keyword.isEmpty) {
      List.empty[IssueId]
    } else {
      createQuery(keyword, useAttribute).map { query =>
        findQuery(spaceId, query, None)
      } getOrElse {
        List.empty[IssueId]
      }
    }

  def findIssueIdsAttributeQuery(
      spaceId: SpaceId,
      queries: Seq[CustomFieldQuery],
      issueIds: Array[IssueId],
      sort: Option[String]
  ): List[IssueId] = {
    // Any sort must name an attribute field; another name throws IllegalArgumentException.
    require(sort.fold(true)(_.startsWith(attributeIndexPrefix)))

    // The custom field conditions and the given issue id values are combined into one query.
    val builder = new QueryBuilder()
    val query = builder
      .add(queries.map(CustomFieldLuceneQuery.apply))
      .add(issueIds.map(_.value))
      .get
    val searchSort = sort.map { s =>
      new Sort(new SortField(s))
    }
    findQuery(spaceId, query, searchSort)
  }

  // カスタム属性の並び順でソートし、issueIdsに含まれるもののみ返す
  def findIssueIdsAttributeQuerySort(
      spaceId: SpaceId,
      issueIds: Array[IssueId],
      sort: String
  ): List[IssueId] = {
    require(sort.startsWith(attributeIndexPrefix))

    val builder = new QueryBuilder()
    val query = builder
      .add(sort)
      .add(issueIds.map(_.value))
      .get
    // Sorting uses the same attribute field name that was added to the query.
    val searchSort = new Sort(new SortField(sort))
    findQuery(spaceId, query, Some(searchSort))
  }

  private def existIndexDirectory(spaceId: SpaceId): Boolean =
    using(getDirectory(spaceId)) { directory =>
      // list() can return null, which is treated as an empty, missing index.
      Option(directory.list).fold(false)(_.nonEmpty)
    }

  private def getIndexDirectory(spaceId: SpaceId): File =
    new File(new File(luceneIndexHome), spaceId.toString)

  private def getDirectory(spaceId: SpaceId): Directory =
    FSDirectory.getDirectory(getIndexDirectory(spaceId))

  private def createIndexWriter(directory: Directory): IndexWriter =
    // The deletion policy takes expirationTimeSeconds, so how long old commits last depends on
    // that setting.
    new IndexWriter(
      directory,
      analyzer,
      new ExpirationTimeDeletionPolicy(directory, expirationTimeSeconds),
      IndexWriter.MaxFieldLength.UNLIMITED
    )

  private def findQuery(spaceId: SpaceId, query: Query, sort: Option[Sort]): List[IssueId] =
    using(getDirectory(spaceId)) { directory =>
      doFindQuery(directory, query, sort)
    }

  private def doFindQuery(
      directory: Directory,
      query: Query,
      sort: Option[Sort]
  ): List[IssueId] = {
    val searcher = new IndexSearcher(directory)
    try {
      // Both paths return at most numberOfDocument hits; the sorted path passes no filter.
      val topDocs = sort.fold(searcher.search(query, numberOfDocument)) { s =>
        searcher.search(query, null, numberOfDocument, s)
      }
      topDocs.scoreDocs
        .take(topDocs.scoreDocs.length)
        .map { d =>
          searcher.doc(d.doc)
        }
        .map { d =>
          // An "id" that is not an integer throws here and ends up as the IllegalStateException
          // below.
          d.get("id").toInt
        }
        .distinct
        .toList
        .map(IssueId.apply)
    } catch {
      // Any search failure is logged and rethrown without its cause; the finally block still
      // closes the searcher.
      case e: Exception =>
        logger.warn(s"Indexing error", e)
        throw new IllegalStateException("Indexing error")
    } finally {
      searcher.close()
    }
  }

  private def createQuery(keyword: String, isAttribute: Boolean): Option[Query] = {
    val builder = new QueryBuilder()
    if (isAttribute) {
      // Attribute keyword searches also match the combined custom field text.
      builder.createQuery(keyword, attributeQueryField)
    } else {
      builder.createQuery(keyword, queryField)
    }
  }

  private def createIssueDocument(
      issue: Issue,
      issueKey: String,
      commentContents: Seq[String]
  ): Document = {
    val doc = new Document()

    // "id" is the only stored field, since search results are read back through it; the others can
    // be searched but not retrieved.
    doc.add(
      new LuceneField("id", issue.id.toString, LuceneField.Store.YES, LuceneField.Index.NOT_ANALYZED)
    )
    doc.add(
      new LuceneField("key", QueryBuilder.defaultString(issueKey), LuceneField.Store.NO, LuceneField.Index.ANALYZED)
    )
    doc.add(
      new LuceneField("modified", QueryBuilder.timeToString(issue.updated.toInstant.toEpochMilli), LuceneField.Store.NO, LuceneField.Index.NOT_ANALYZED)
    )
    doc.add(
      new LuceneField("projectId", issue.projectId.toString, LuceneField.Store.NO, LuceneField.Index.NOT_ANALYZED)
    )
    doc.add(
      new LuceneField("description", QueryBuilder.defaultString(issue.description), LuceneField.Store.NO, LuceneField.Index.ANALYZED)
    )
    doc.add(
      new LuceneField("summary", QueryBuilder.defaultString(issue.summary), LuceneField.Store.NO, LuceneField.Index.ANALYZED)
    )
    // All comments go into one field, joined with spaces.
    doc.add(
      new LuceneField("comment", QueryBuilder.defaultString(commentContents.mkString(" ")), LuceneField.Store.NO, LuceneField.Index.ANALYZED)
    )

    // カスタム属性をインデキシング
    if (issue.customFieldValues.nonEmpty) {
      doc.add(
        new LuceneField(
          "attribute_keyword",
          QueryBuilder.defaultString(customFieldContents(issue.customFieldValues)),
          LuceneField.Store.NO,
          LuceneField.Index.ANALYZED
        )
      )
      CustomFieldIndexFactory.createFields(issue.customFieldValues).foreach(doc.add)
    }

    doc
  }

  private def customFieldContents(customFieldValues: Seq[CustomFieldValue]): String =
    // Only text custom field values go into the keyword field; other kinds are left out.
    customFieldValues.collect { case t: TextCustomFieldValue => t.value }.flatten.mkString(" ")

  private def needOptimize(dir: File): Boolean =
    // A folder that does not exist yet is always optimized.
    if (!dir.exists) {
      true
    } else {
      val lastOptimized = new File(dir, lastOptimizedFileName)

      if (lastOptimized.exists) {
        val elapsedMilliSec = Instant.now.toEpochMilli - lastOptimized.lastModified
        // Example: with optimizePeriodSec = 3600 and a marker touched ten minutes ago, 600000 <
        // 3600000, so there is no optimize.
        if (elapsedMilliSec < optimizePeriodSec * 1000L) {
          logger.debug("lastOptimized elapsedMilliSec: " + elapsedMilliSec)
          false
        } else {
          try {
            // Touching the marker restarts the period; a failed touch is only logged and still
            // gives true, so the next add may optimize again.
            FileUtils.touch(lastOptimized)
          } catch {
            case ioe: IOException =>
              logger.error("failed touch last_optimized", ioe)
          }
          true
        }
      } else {
        try {
          FileUtils.touch(lastOptimized)
          logger.debug("create last_optimized")
        } catch {
          case ioe: IOException =>
            logger.error("failed create last_optimized", ioe)
        }
        true
      }
    }

  private def getLock(dir: File): Object = {
    val o = new Object()
    // 既に登録済みのロックがあればそれを、なければ新しく登録したものを返す
    Option(lockMap.putIfAbsent(dir.getPath, o)).getOrElse(o)
  }

}

object LuceneService {
  val attributeIndexPrefix = "attribute_"
  val numberOfDocument     = 0xFFFF
  val queryField           = List("key", "summary", "description", "comment")
  /**
   * Same fields as the plain search, plus the combined custom field text.
   */
  val attributeQueryField  = queryField :+ "attribute_keyword"
}

/*
 * Maps rows of the page_shared_file_link table to PageSharedFileLinkRecord values with
 * scalikejdbc, and converts those records to and from the WikiSharedFileLink domain entity. A read
 * goes through an apply with a result name and then toWikiSharedFileLink; a write starts from
 * toRecord.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.sharedfile.SharedFileId
import backlog.domain.model.wiki.{WikiSharedFileLink, WikiId}
import backlog.domain.model.space.UserId

import scalikejdbc._
import scalikejdbc.jsr310._

/**
 * PageSharedFileLink Record
 */
object PageSharedFileLinkRecord extends SQLSyntaxSupport[PageSharedFileLinkRecord] {
  override val tableName  = "page_shared_file_link"
  /**
   * With the column list given here, these names are used rather than being looked up from
   * database metadata.
   */
  override val columns    = Seq("PAGE_ID", "SHARED_FILE_ID", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  def apply(w: SyntaxProvider[PageSharedFileLinkRecord])(rs: WrappedResultSet): PageSharedFileLinkRecord =
    apply(w.resultName)(rs)

  def apply(psfl: ResultName[PageSharedFileLinkRecord])(rs: WrappedResultSet): PageSharedFileLinkRecord =
    // Only updated is read as a required timestamp; the creator, created time and updater columns
    // are read as options, so missing values become None.
    new PageSharedFileLinkRecord(
      pageId        = rs.int(psfl.pageId),
      sharedFileId  = rs.int(psfl.sharedFileId),
      createdUserId = rs.intOpt(psfl.createdUserId),
      created       = rs.zonedDateTimeOpt(psfl.created),
      updatedUserId = rs.intOpt(psfl.updatedUserId),
      updated       = rs.zonedDateTime(psfl.updated)
    )

  def toWikiSharedFileLink(record: PageSharedFileLinkRecord): WikiSharedFileLink = {
    import record._
    // The page id becomes the WikiId, since a wiki page is stored as a page row; the raw ints are
    // wrapped and the timestamps pass through unchanged.
    new WikiSharedFileLink(
      wikiId = WikiId(pageId),
      sharedFileId = SharedFileId(sharedFileId),
      createdUserId = createdUserId.map(UserId(_)),
      created = created,
      updatedUserId = updatedUserId.map(UserId(_)),
      updated = updated
    )
  }

  /**
   * Inverse of toWikiSharedFileLink: it unwraps each id with value and keeps the options and
   * timestamps as they are.
   */
  def toRecord(entity: WikiSharedFileLink): PageSharedFileLinkRecord = {
    import entity._
    new PageSharedFileLinkRecord(
      pageId = wikiId.value,
      sharedFileId = sharedFileId.value,
      createdUserId = createdUserId.map(_.value),
      created = created,
      updatedUserId = updatedUserId.map(_.value),
      updated = updated
    )
  }
}

/**
 * With its defaults, a record needs only pageId, sharedFileId and a named updated argument.
 */
case class PageSharedFileLinkRecord(
  pageId: Int,
  sharedFileId: Int,
  createdUserId: Option[Int] = None,
  created: Option[ZonedDateTime] = None,
  updatedUserId: Option[Int] = None,
  updated: ZonedDateTime
)

/*
 * Maps rows of the issue_shared_file_link table to an immutable record with scalikejdbc. The
 * companion object supplies the table and column names, and two readers build a record from a
 * result set.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import scalikejdbc._
import scalikejdbc.jsr310._

object IssueSharedFileLinkRecord extends SQLSyntaxSupport[IssueSharedFileLinkRecord] {

  override val tableName = "issue_shared_file_link"

  override val columns = Seq("ISSUE_ID", "SHARED_FILE_ID", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  /**
   * Takes a syntax provider, such as a table alias, and passes its result names to the reader
   * below.
   */
  def apply(w: SyntaxProvider[IssueSharedFileLinkRecord])(rs: WrappedResultSet): IssueSharedFileLinkRecord = apply(w.resultName)(rs)

  /**
   * Creator and creation time are read as optional, but both ids and the updated time are
   * required.
   */
  def apply(isfl: ResultName[IssueSharedFileLinkRecord])(rs: WrappedResultSet): IssueSharedFileLinkRecord = new IssueSharedFileLinkRecord(
    issueId = rs.int(isfl.issueId),
    sharedFileId = rs.int(isfl.sharedFileId),
    createdUserId = rs.intOpt(isfl.createdUserId),
    created = rs.zonedDateTimeOpt(isfl.created),
    updatedUserId = rs.intOpt(isfl.updatedUserId),
    updated = rs.zonedDateTime(isfl.updated)
  )
}

/**
 * Only the three creation and update audit fields default to None, so callers must always pass
 * updated, by name if they skip those.
 */
case class IssueSharedFileLinkRecord(issueId: Int,
                                     sharedFileId: Int,
                                     createdUserId: Option[Int] = None,
                                     created: Option[ZonedDateTime] = None,
                                     updatedUserId: Option[Int] = None,
                                     updated: ZonedDateTime)

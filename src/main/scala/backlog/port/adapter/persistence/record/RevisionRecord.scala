/*
 * Maps rows of the revision table to an immutable record and converts that record into the domain
 * Revision. The companion's SQLSyntaxSupport supplies the table and column names that scalikejdbc
 * queries use. The apply overloads read one WrappedResultSet row into a record, and toRevision
 * then wraps its raw integer ids in typed ids.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import scalikejdbc._
import scalikejdbc.jsr310._

import backlog.domain.model.git.{GitRepositoryId, Revision, RevisionId}
import backlog.domain.model.space.UserId

case class RevisionRecord(id: Int,
                          repositoryId: Int,
                          revision: String,
                          message: Option[String] = None,
                          author: Option[String] = None,
                          authorMailAddress: Option[String] = None,
                          authorUserId: Option[Int] = None,
                          committedOn: ZonedDateTime,
                          createdUserId: Option[Int] = None,
                          created: ZonedDateTime,
                          updatedUserId: Option[Int] = None,
                          updated: ZonedDateTime)

object RevisionRecord extends SQLSyntaxSupport[RevisionRecord] {
  override val tableName = "revision"
  /**
   * With this explicit list, scalikejdbc does not load column names from database metadata.
   */
  override val columns   = Seq(
    "ID",
    "REPOSITORY_ID",
    "REVISION",
    "MESSAGE",
    "AUTHOR",
    "AUTHOR_MAIL_ADDRESS",
    "AUTHOR_USER_ID",
    "COMMITTED_ON",
    "CREATED_USER_ID",
    "CREATED",
    "UPDATED_USER_ID",
    "UPDATED"
  )

  /**
   * Delegates to the ResultName overload, so both forms read the same aliased columns.
   */
  def apply(rd: SyntaxProvider[RevisionRecord])(rs: WrappedResultSet): RevisionRecord = apply(rd.resultName)(rs)
  /**
   * Option fields become None when the column is SQL NULL; ZonedDateTime columns are read through
   * the imported jsr310 support.
   */
  def apply(rd: ResultName[RevisionRecord])(rs: WrappedResultSet): RevisionRecord     = new RevisionRecord(
    id = rs.get(rd.id),
    repositoryId = rs.get(rd.repositoryId),
    revision = rs.get(rd.revision),
    message = rs.get(rd.message),
    author = rs.get(rd.author),
    authorMailAddress = rs.get(rd.authorMailAddress),
    authorUserId = rs.get(rd.authorUserId),
    committedOn = rs.get(rd.committedOn),
    createdUserId = rs.get(rd.createdUserId),
    created = rs.get(rd.created),
    updatedUserId = rs.get(rd.updatedUserId),
    updated = rs.get(rd.updated)
  )

  /**
   * Arguments are passed by position, so their order must follow the Revision constructor; absent
   * user ids stay None.
   */
  def toRevision(record: RevisionRecord): Revision =
    new Revision(
      RevisionId(record.id),
      GitRepositoryId(record.repositoryId),
      record.revision,
      record.message,
      record.author,
      record.authorMailAddress,
      record.authorUserId.map(UserId(_)),
      record.committedOn,
      record.createdUserId.map(UserId(_)),
      record.created,
      record.updatedUserId.map(UserId(_)),
      record.updated
    )
}

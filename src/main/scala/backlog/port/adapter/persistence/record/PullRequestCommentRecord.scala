/*
 * Maps rows of the pull_request_comment table to a flat record and converts between that record
 * and the PullRequestComment entity. Reads go from result set to record through apply, then to the
 * entity through toPullRequestComment, which takes the creating user separately because the row
 * holds only its id. Writes go through toRecord, which serializes the changelog list to JSON text.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.pullrequest._
import backlog.domain.model.space.{User, UserId}
import backlog.port.adapter.persistence.json.PullRequestChangelogJson
import scalikejdbc._
import scalikejdbc.jsr310._

case class PullRequestCommentRecord(id: Int,
                                    pullRequestId: Int,
                                    oldBlobId: Option[String],
                                    newBlobId: Option[String],
                                    filePath: Option[String],
                                    position: Option[Int],
                                    content: String,
                                    changelog: Option[String] = None,
                                    createdUserId: Option[Int] = None,
                                    created: ZonedDateTime,
                                    updatedUserId: Option[Int] = None,
                                    updated: ZonedDateTime)

object PullRequestCommentRecord extends SQLSyntaxSupport[PullRequestCommentRecord] {
  override val tableName: String = "pull_request_comment"

  /**
   * Listing the columns explicitly, in field order, lets SQLSyntaxSupport skip reading them from
   * database metadata.
   */
  override val columns: Seq[String] = Seq(
    "ID",
    "PULL_REQUEST_ID",
    "OLD_BLOB_ID",
    "NEW_BLOB_ID",
    "FILE_PATH",
    "POSITION",
    "CONTENT",
    "CHANGELOG",
    "CREATED_USER_ID",
    "CREATED",
    "UPDATED_USER_ID",
    "UPDATED"
  )

  /**
   * Unwraps the alias to its result names so callers can pass the same alias they selected with.
   */
  def apply(prcd: SyntaxProvider[PullRequestCommentRecord])(rs: WrappedResultSet): PullRequestCommentRecord =
    apply(prcd.resultName)(rs)
  /**
   * Each field is fetched by aliased result name, so the query must select with the same alias or
   * the lookups miss; nullable columns come back as None.
   */
  def apply(prcd: ResultName[PullRequestCommentRecord])(rs: WrappedResultSet): PullRequestCommentRecord =
    new PullRequestCommentRecord(
      id = rs.get(prcd.id),
      pullRequestId = rs.get(prcd.pullRequestId),
      oldBlobId = rs.get(prcd.oldBlobId),
      newBlobId = rs.get(prcd.newBlobId),
      filePath = rs.get(prcd.filePath),
      position = rs.get(prcd.position),
      content = rs.get(prcd.content),
      changelog = rs.get(prcd.changelog),
      createdUserId = rs.get(prcd.createdUserId),
      created = rs.get(prcd.created),
      updatedUserId = rs.get(prcd.updatedUserId),
      updated = rs.get(prcd.updated)
    )

  /**
   * A null changelog becomes an empty list, and the record's createdUserId is ignored here, so
   * passing None gives a comment with no author.
   */
  def toPullRequestComment(record: PullRequestCommentRecord, createdUser: Option[User]): PullRequestComment =
    new PullRequestComment(
      id = PullRequestCommentId(record.id),
      pullRequestId = PullRequestId(record.pullRequestId),
      oldBlobId = record.oldBlobId,
      newBlobId = record.newBlobId,
      filePath = record.filePath,
      position = record.position,
      content = record.content,
      changelog = record.changelog.map(PullRequestChangelogJson.read).getOrElse(Nil),
      createdUser = createdUser,
      created = record.created,
      updatedUserId = record.updatedUserId.map(UserId(_)),
      updated = record.updated
    )

  /**
   * This method always stores the changelog as JSON text, never null, and takes createdUserId from
   * the attached user.
   */
  def toRecord(entity: PullRequestComment): PullRequestCommentRecord =
    new PullRequestCommentRecord(
      id = entity.id.value,
      pullRequestId = entity.pullRequestId.value,
      oldBlobId = entity.oldBlobId,
      newBlobId = entity.newBlobId,
      filePath = entity.filePath,
      position = entity.position,
      content = entity.content,
      changelog = Some(PullRequestChangelogJson.write(entity.changelog).toString()),
      createdUserId = entity.createdUser.map(_.id.value),
      created = entity.created,
      updatedUserId = entity.updatedUserId.map(_.value),
      updated = entity.updated
    )
}

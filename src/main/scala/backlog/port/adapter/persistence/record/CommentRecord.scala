/*
 * Converts rows of the comment table to and from the Comment domain entity using scalikejdbc. A
 * row is first read into a CommentRecord by the result-name extractor, then toComment turns it
 * into a Comment and parses its changelog XML. toRecord goes the other way and serialises the
 * changelog back to XML. The caller must resolve the created user before calling toComment,
 * because the record holds only that user's id.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.issue.{ Comment, CommentId, IssueId }
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.{ User, UserId }
import backlog.port.adapter.persistence.xml.ChangelogXml
import scalikejdbc._
import scalikejdbc.jsr310._

/**
 * Nullable columns are Options, while created and updated are required and are read as
 * ZonedDateTime through the jsr310 support.
 */
case class CommentRecord(
  id: Int,
  issueId: Option[Int] = None,
  projectId: Int,
  content: Option[String] = None,
  changelogXml: Option[String] = None,
  createdUserId: Option[Int] = None,
  created: ZonedDateTime,
  updatedUserId: Option[Int] = None,
  updated: ZonedDateTime
)

object CommentRecord extends SQLSyntaxSupport[CommentRecord] {
  override val tableName = "comment"
  /**
   * Accessors such as c.issueId are resolved against this list, so a new field also needs its
   * column added here.
   */
  override val columns = Seq(
    "ID",
    "ISSUE_ID",
    "PROJECT_ID",
    "CONTENT",
    "CHANGELOG_XML",
    "CREATED_USER_ID",
    "CREATED",
    "UPDATED_USER_ID",
    "UPDATED"
  )

  /**
   * Delegates to the ResultName overload, so aliased and plain callers share one mapping.
   */
  def apply(w: SyntaxProvider[CommentRecord])(rs: WrappedResultSet): CommentRecord =
    apply(w.resultName)(rs)
  def apply(c: ResultName[CommentRecord])(rs: WrappedResultSet): CommentRecord =
    new CommentRecord(
      id = rs.int(c.id),
      issueId = rs.intOpt(c.issueId),
      projectId = rs.int(c.projectId),
      content = rs.stringOpt(c.content),
      changelogXml = rs.stringOpt(c.changelogXml),
      createdUserId = rs.intOpt(c.createdUserId),
      created = rs.zonedDateTime(c.created),
      updatedUserId = rs.intOpt(c.updatedUserId),
      updated = rs.zonedDateTime(c.updated)
    )
  /**
   * A row whose ISSUE_ID is null throws IllegalStateException, and a null changelog becomes an
   * empty list.
   */
  def toComment(record: CommentRecord, createdUser: Option[User]): Comment =
    Comment(
      id = CommentId(record.id),
      issueId = record.issueId.map(IssueId.apply).getOrElse(throw new IllegalStateException),
      projectId = ProjectId(record.projectId),
      content = record.content,
      changelog = record.changelogXml.map(ChangelogXml.read).getOrElse(Nil),
      createdUser = createdUser,
      created = record.created,
      updatedUserId = record.updatedUserId.map(UserId.apply),
      updated = record.updated
    )

  /**
   * issueId is always written as Some, so toComment can read back any record built here.
   */
  def toRecord(entity: Comment): CommentRecord =
    CommentRecord(
      id = entity.id.value,
      issueId = Some(entity.issueId.value),
      projectId = entity.projectId.value,
      content = entity.content,
      changelogXml = ChangelogXml.write(entity.changelog),
      createdUserId = entity.createdUserId.map(_.value),
      created = entity.created,
      updatedUserId = entity.updatedUserId.map(_.value),
      updated = entity.updated
    )
}

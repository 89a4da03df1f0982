/*
 * Maps rows of the star table to StarRecord values and turns them into domain Star objects. A
 * query hands a SyntaxProvider or ResultName to apply, which reads each column from a
 * WrappedResultSet by its aliased name, and toStar then wraps the raw integer ids in typed ids.
 */
package backlog
package port.adapter.persistence.record

import java.time.ZonedDateTime

import domain.model.project.ProjectId
import domain.model.space.UserId
import domain.model.star.{ Star, StarId }
import scalikejdbc._, jsr310._

object StarRecord extends SQLSyntaxSupport[StarRecord] {
  override val tableName = "star"
  /**
   * Field names such as awardId resolve to these upper-case column names, so a new StarRecord
   * field needs its column listed here.
   */
  override val columns = Seq("ID", "AWARD_ID", "PRESENTER_ID", "PROJECT_ID", "URL", "TITLE", "COMMENT", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  /**
   * Unwraps the provider's result names so both overloads share one column mapping.
   */
  def apply(w: SyntaxProvider[StarRecord])(rs: WrappedResultSet): StarRecord = apply(w.resultName)(rs)
  def apply(s: ResultName[StarRecord])(rs: WrappedResultSet): StarRecord = new StarRecord(
    id = rs.int(s.id),
    awardId = rs.intOpt(s.awardId),
    presenterId = rs.intOpt(s.presenterId),
    projectId = rs.intOpt(s.projectId),
    url = rs.string(s.url),
    title = rs.string(s.title),
    comment = rs.stringOpt(s.comment),
    createdUserId = rs.intOpt(s.createdUserId),
    created = rs.zonedDateTime(s.created),
    updatedUserId = rs.intOpt(s.updatedUserId),
    updated = rs.zonedDateTime(s.updated)
  )

  /**
   * Both awardId and presenterId become UserId, while projectId becomes ProjectId; a None id stays
   * None.
   */
  def toStar(record: StarRecord): Star =
    new Star(
      starId = StarId(record.id),
      awardId = record.awardId.map(UserId(_)),
      presenterId = record.presenterId.map(UserId(_)),
      projectId = record.projectId.map(ProjectId(_)),
      url = record.url,
      title = record.title,
      comment = record.comment,
      createdUserId = record.createdUserId.map(UserId(_)),
      createdAt = record.created,
      updatedUserId = record.updatedUserId.map(UserId(_)),
      updatedAt = record.updated
    )
}
/**
 * Fields without defaults are read with non-Opt getters.
 */
case class StarRecord(
  id: Int,
  awardId: Option[Int] = None,
  presenterId: Option[Int] = None,
  projectId: Option[Int] = None,
  url: String,
  title: String,
  comment: Option[String] = None,
  createdUserId: Option[Int] = None,
  created: ZonedDateTime,
  updatedUserId: Option[Int] = None,
  updated: ZonedDateTime
)

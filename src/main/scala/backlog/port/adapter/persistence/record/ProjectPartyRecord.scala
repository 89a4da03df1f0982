/*
 * Converts rows of the project_party table, joined with their party row, to and from ProjectGroup
 * domain objects through ScalikeJDBC. The companion reads a result set through column aliases and
 * builds the nested PartyRecord from the same row. It then converts records to domain objects and
 * back, reading a missing leader flag as false and always writing it back as Some.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import backlog.domain.model.group.{ GroupId, GroupMember }
import backlog.domain.model.project.{ ProjectGroup, ProjectGroupId, ProjectId }
import backlog.domain.model.space.UserId

import scalikejdbc._
import scalikejdbc.jsr310._

/**
 * partyRecord holds the joined party row. It has no column of its own, which is why columns lists
 * only the seven stored fields.
 */
case class ProjectPartyRecord(projectId: Int,
                              partyId: Int,
                              partyRecord: PartyRecord,
                              projectLeader: Option[Boolean] = None,
                              createdUserId: Option[Int] = None,
                              created: ZonedDateTime,
                              updatedUserId: Option[Int] = None,
                              updated: ZonedDateTime)

object ProjectPartyRecord extends SQLSyntaxSupport[ProjectPartyRecord] with Serializable {

  override val tableName = "project_party"
  override val columns =
    Seq("PROJECT_ID", "PARTY_ID", "PROJECT_LEADER", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  /**
   * Resolves each provider's result names and hands off to the overload below, so both overloads
   * read the same aliases.
   */
  def apply(pp: SyntaxProvider[ProjectPartyRecord], p: SyntaxProvider[PartyRecord])(
      rs: WrappedResultSet): ProjectPartyRecord =
    apply(pp.resultName, p.resultName)(rs)

  def apply(pp: ResultName[ProjectPartyRecord], p: ResultName[PartyRecord])(
      rs: WrappedResultSet): ProjectPartyRecord =
    // Both name sets must come from the same query, because PartyRecord reads its fields from this
    // same rs.
    new ProjectPartyRecord(
      projectId = rs.int(pp.field("projectId")),
      partyId = rs.int(pp.field("partyId")),
      partyRecord = PartyRecord(p)(rs),
      projectLeader = rs.booleanOpt(pp.field("projectLeader")),
      createdUserId = rs.intOpt(pp.field("createdUserId")),
      created = rs.zonedDateTime(pp.field("created")),
      updatedUserId = rs.intOpt(pp.field("updatedUserId")),
      updated = rs.zonedDateTime(pp.field("updated"))
    )

  /**
   * The id pairs the project with the nested party record's id, not the partyId field. For
   * example, projectId 3 and party id 7 give ProjectGroupId(ProjectId(3), GroupId(7)).
   */
  def toProjectGroup(record: ProjectPartyRecord, members: List[GroupMember]): ProjectGroup =
    ProjectGroup(
      projectGroupId = ProjectGroupId(ProjectId(record.projectId), GroupId(record.partyRecord.id)),
      projectId = ProjectId(record.projectId),
      group = PartyRecord.toGroup(record.partyRecord, members),
      administrator = record.projectLeader.getOrElse(false),
      createdUserId = record.createdUserId.map(UserId(_)),
      created = record.created,
      updatedUserId = record.updatedUserId.map(UserId(_)),
      updated = record.updated
    )

  /**
   * A record whose projectLeader was None comes back from a round trip as Some(false).
   */
  def toRecord(projectGroup: ProjectGroup): ProjectPartyRecord =
    ProjectPartyRecord(
      projectId = projectGroup.projectId.value,
      partyId = projectGroup.group.id.value,
      partyRecord = PartyRecord.toRecord(projectGroup.group),
      projectLeader = Some(projectGroup.administrator),
      createdUserId = projectGroup.createdUserId.map(_.value),
      created = projectGroup.created,
      updatedUserId = projectGroup.updatedUserId.map(_.value),
      updated = projectGroup.updated
    )

}

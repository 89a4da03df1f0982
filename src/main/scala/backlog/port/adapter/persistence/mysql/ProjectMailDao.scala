/*
 * Reads, inserts and deletes a project's per-user mail notification settings rows through
 * scalikejdbc. Every call runs inside a session obtained from the IOContext via withDBSession. The
 * aliases pm, pu, pp and pau name tables in select queries, while column names fields in insert
 * and delete statements. deleteNotProjectUser first gathers the user ids that belong to a project,
 * either directly or through a party, and then removes the settings rows of all other users.
 */
package backlog.port.adapter.persistence.mysql

import java.sql.Timestamp
import java.time.ZonedDateTime
import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.{PartyUserRecord, ProjectMailRecord, ProjectPartyRecord, ProjectUserRecord}
import backlog.support.IOContext
import scalikejdbc._

/**
  * DAO for the per-user mail notification settings of a project.
  */
object ProjectMailDao extends DaoOnJDBC {

  val pm  = ProjectMailRecord.syntax("pm")
  val pu  = ProjectUserRecord.syntax("pu")
  val pp  = ProjectPartyRecord.syntax("pp")
  val pau = PartyUserRecord.syntax("pau")

  val column = ProjectMailRecord.column

  /**
   * Matches on both project id and user id, and single() gives None when no row matches.
   */
  def findByUserIdAndProjectId(userId: Int, projectId: Int)
                              (implicit io: IOContext): Option[ProjectMailRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(ProjectMailRecord as pm)
        .where
        .eq(pm.field("projectId"), projectId).and
        .eq(pm.field("userId"), userId)
    }.map(ProjectMailRecord(pm)).single().apply()
  }

  def create(userId: Int,
             projectId: Int,
             mail: Option[Boolean],
             issue: Option[Boolean],
             comment: Option[Boolean],
             allIssue: Option[Boolean],
             assignedIssue: Option[Boolean],
             createdIssue: Option[Boolean],
             wiki: Option[Boolean],
             notified: Option[Boolean],
             summary: Option[Boolean],
             subversion: Option[Boolean],
             git: Option[Boolean],
             createdUserId: Option[Int],
             created: ZonedDateTime,
             updatedUserId: Option[Int],
             updated: ZonedDateTime)
            (implicit io: IOContext): ProjectMailRecord  = withDBSession(io) { implicit session =>
    withSQL {
      insert.into(ProjectMailRecord).namedValues(
        column.field("userId")        -> userId,
        column.field("projectId")     -> projectId,
        column.field("mail")          -> mail,
        column.field("issue")         -> issue,
        column.field("comment")       -> comment,
        column.field("allIssue")      -> allIssue,
        column.field("assignedIssue") -> assignedIssue,
        column.field("createdIssue")  -> createdIssue,
        column.field("wiki")          -> wiki,
        column.field("notified")      -> notified,
        column.field("summary")       -> summary,
        column.field("subversion")    -> subversion,
        column.field("git")           -> git,
        column.field("createdUserId") -> createdUserId,
        // timestamps are bound explicitly as java.sql.Timestamp
        column.field("created").->(created)(ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) =>
          // Only the instant is bound, so the value's zone is dropped: 10:00+09:00 and 01:00Z
          // produce the same Timestamp.
          ps.setTimestamp(idx, Timestamp.from(v.toInstant))
        }),
        column.field("updatedUserId") -> updatedUserId,
        column.field("updated").->(updated)(ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) =>
          ps.setTimestamp(idx, Timestamp.from(v.toInstant))
        })
      )
    }.update().apply()

    // The returned record is built from the arguments, not read back from the table, so it does
    // not show any values the database itself sets.
    ProjectMailRecord(userId, projectId, mail, issue, comment, allIssue, assignedIssue, createdIssue,
                      wiki, notified, summary, subversion, git, createdUserId, created, updatedUserId, updated)
  }

  /**
   * Deletes by the user and project pair and does nothing if no row matches.
   */
  def destroy(userId: Int, projectId: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    withSQL {
      delete.from(ProjectMailRecord)
        .where
        .eq(column.field("userId"), userId).and
        .eq(column.field("projectId"), projectId)
    }.update().apply()
  }

  def deleteNotProjectUser(projectId: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    // UNION merges direct members with party members and removes duplicates, so a user in both
    // appears once. The result column is read through pu's result name, which works because a
    // union takes its column names from the first select.
    val userIds = withSQL[ProjectUserRecord] {
      select(pu.result.field("userId"))
        .from(ProjectUserRecord as pu)
        .where
        .eq(pu.field("projectId"), projectId)
        .union(
          select(pau.result.field("userId"))
            .from(PartyUserRecord as pau)
            .innerJoin(ProjectPartyRecord as pp).on(pp.field("partyId"), pau.field("partyId"))
            .where
            .eq(pp.field("projectId"), projectId)
        )
    }.map(_.int(pu.resultName.field("userId"))).list().apply()

    // Runs in the same session as the query above. For example, if users 1 and 2 are members, user
    // 3's settings row for this project is deleted.
    withSQL {
      delete.from(ProjectMailRecord)
        .where
        .eq(column.field("projectId"), projectId).and
        .notIn(column.field("userId"), userIds)
    }.update().apply()
  }

}

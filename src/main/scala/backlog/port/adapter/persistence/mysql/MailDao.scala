/*
 * Reads and writes per-user mail notification settings through the scalikejdbc query DSL, keyed by
 * userId. Each operation runs in a session that withDBSession derives from the implicit IOContext,
 * so the caller's IOContext decides which session is used. Lookup, update and delete all filter on
 * userId, and the project-wide lookup reaches settings rows through the project membership table.
 * Writes return records built from their inputs, not rows read back from the database.
 */
package backlog.port.adapter.persistence.mysql

import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.{MailRecord, ProjectUserRecord}
import backlog.support.IOContext
import scalikejdbc._

object MailDao extends DaoOnJDBC {

  /**
   * Aliased table syntax for the select queries: m for mail settings and pu for project
   * membership. The aliases qualify the join columns, and m.resultName tells MailRecord's mapper
   * which result columns to read.
   */
  val m  = MailRecord.syntax("m")
  val pu = ProjectUserRecord.syntax("pu")

  /**
   * Unaliased column names for insert, update and delete, which name the table directly and so
   * need no alias prefix.
   */
  val column = MailRecord.column

  /**
   * The single call yields None when no row has this userId, and scalikejdbc throws if more than
   * one row matches.
   */
  def findByUserId(userId: Int)(implicit io: IOContext): Option[MailRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(MailRecord as m)
          .where
          .eq(m.field("userId"), userId)
      }.map(MailRecord(m.resultName)).single.apply()
    }

  /**
   * Starts from project membership and joins mail settings, so only users belonging to
   * projectId and having a mail settings row are returned.
   */
  def findByProjectId(projectId: Int)(implicit io: IOContext): List[MailRecord] =
    // The inner join on userId drops members without a settings row. A user listed more than once
    // for the same projectId would appear more than once in the result, because nothing removes
    // duplicates.
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(ProjectUserRecord as pu)
          .innerJoin(MailRecord as m)
          .on(pu.field("userId"), m.field("userId"))
          .where
          .eq(pu.field("projectId"), projectId)
      }.map(MailRecord(m.resultName)).list.apply()
    }

  /**
   * Every flag defaults to None, which scalikejdbc binds as SQL NULL. Only userId, created and
   * updated must be given.
   */
  def create(userId: Int,
             mail: Option[Boolean] = None,
             issue: Option[Boolean] = None,
             comment: Option[Boolean] = None,
             allIssue: Option[Boolean] = None,
             assignedIssue: Option[Boolean] = None,
             createdIssue: Option[Boolean] = None,
             wiki: Option[Boolean] = None,
             notified: Option[Boolean] = None,
             summary: Option[Boolean] = None,
             subversion: Option[Boolean] = None,
             git: Option[Boolean] = None,
             myReport: Option[Boolean] = None,
             htmlMail: Option[Boolean] = None,
             announcement: Option[Boolean] = None,
             forceUtf8: Option[Boolean] = None,
             excludeMailTypeInSubject: Option[Boolean] = None,
             createdUserId: Option[Int] = None,
             created: ZonedDateTime,
             updatedUserId: Option[Int] = None,
             updated: ZonedDateTime)(implicit io: IOContext): MailRecord =
    withDBSession(io) { implicit session =>
      withSQL {
        // The column list and the values list are matched by position. A column added to one list
        // must be added at the same place in the other, or values land in the wrong columns.
        insert
          .into(MailRecord)
          .columns(
            column.field("userId"),
            column.field("mail"),
            column.field("issue"),
            column.field("comment"),
            column.field("allIssue"),
            column.field("assignedIssue"),
            column.field("createdIssue"),
            column.field("wiki"),
            column.field("notified"),
            column.field("summary"),
            column.field("subversion"),
            column.field("git"),
            column.field("myReport"),
            column.field("htmlMail"),
            column.field("announcement"),
            column.field("forceUtf8"),
            column.field("excludeMailTypeInSubject"),
            column.field("createdUserId"),
            column.field("created"),
            column.field("updatedUserId"),
            column.field("updated")
          )
          .values(userId,
                  mail,
                  issue,
                  comment,
                  allIssue,
                  assignedIssue,
                  createdIssue,
                  wiki,
                  notified,
                  summary,
                  subversion,
                  git,
                  myReport,
                  htmlMail,
                  announcement,
                  forceUtf8,
                  excludeMailTypeInSubject,
                  createdUserId,
                  created,
                  updatedUserId,
                  updated)
      }.update.apply()

      // Built from the arguments, not re-selected, so any value the database fills in itself is
      // missing from the returned record.
      MailRecord(userId = userId,
                 mail = mail,
                 issue = issue,
                 comment = comment,
                 allIssue = allIssue,
                 assignedIssue = assignedIssue,
                 createdIssue = createdIssue,
                 wiki = wiki,
                 notified = notified,
                 summary = summary,
                 subversion = subversion,
                 git = git,
                 myReport = myReport,
                 htmlMail = htmlMail,
                 announcement = announcement,
                 forceUtf8 = forceUtf8,
                 excludeMailTypeInSubject = excludeMailTypeInSubject,
                 createdUserId = createdUserId,
                 created = created,
                 updatedUserId = updatedUserId,
                 updated = updated)

    }

  /**
   * Overwrites every column of the row whose userId matches entity.userId. userId is both the key
   * and a column that is set, so it is rewritten with the same value.
   */
  def save(entity: MailRecord)(implicit io: IOContext): MailRecord =
    withDBSession(io) { implicit session =>
      withSQL {
        update(MailRecord)
          .set(
            column.field("userId")                   -> entity.userId,
            column.field("mail")                     -> entity.mail,
            column.field("issue")                    -> entity.issue,
            column.field("comment")                  -> entity.comment,
            column.field("allIssue")                 -> entity.allIssue,
            column.field("assignedIssue")            -> entity.assignedIssue,
            column.field("createdIssue")             -> entity.createdIssue,
            column.field("wiki")                     -> entity.wiki,
            column.field("notified")                 -> entity.notified,
            column.field("summary")                  -> entity.summary,
            column.field("subversion")               -> entity.subversion,
            column.field("git")                      -> entity.git,
            column.field("myReport")                 -> entity.myReport,
            column.field("htmlMail")                 -> entity.htmlMail,
            column.field("announcement")             -> entity.announcement,
            column.field("forceUtf8")                -> entity.forceUtf8,
            column.field("excludeMailTypeInSubject") -> entity.excludeMailTypeInSubject,
            column.field("createdUserId")            -> entity.createdUserId,
            column.field("created")                  -> entity.created,
            column.field("updatedUserId")            -> entity.updatedUserId,
            column.field("updated")                  -> entity.updated
          )
          .where
          .eq(column.field("userId"), entity.userId)
      }.update.apply()
      // The update count is discarded. If no row has this userId, nothing is written and the same
      // entity is still returned.
      entity
    }

  /**
   * Only entity.userId is used. Every row with that userId is deleted, and a missing row is not an
   * error.
   */
  def destroy(entity: MailRecord)(implicit io: IOContext): Unit =
    withDBSession(io) { implicit session =>
      withSQL {
        delete
          .from(MailRecord)
          .where
          .eq(column.field("userId"), entity.userId)
      }.update.apply()
    }

}

/*
 * Reads and inserts revision rows in MySQL through scalikejdbc. Each method runs its SQL inside a
 * session from withDBSession for the given IOContext. The queries share the alias r and map rows
 * back with r.resultName. Inserting returns a record built from the generated key.
 */
package backlog.port.adapter.persistence.mysql

import java.sql.Timestamp
import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.RevisionRecord
import backlog.support.IOContext
import scalikejdbc._

object RevisionDao extends DaoOnJDBC {

  /**
   * The queries alias the table as "r", and RevisionRecord(r.resultName) reads each result column
   * back under that same alias.
   */
  val r = RevisionRecord.syntax("r")

  /**
   * single() gives None when no row matches and throws if more than one row comes back.
   */
  def find(id: Int)(implicit io: IOContext): Option[RevisionRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(RevisionRecord as r)
        .where
        .eq(r.field("id"), id)
    }.map(RevisionRecord(r.resultName)).single().apply()
  }

  /**
   * Sorting by created descending with limit(1) keeps at most one row, the newest, for single to
   * read. If two rows share the newest created time, the one returned is not determined.
   */
  def findLatestUpdated(repositoryId: Int)(implicit io: IOContext): Option[RevisionRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(RevisionRecord as r)
        .where
        .eq(r.field("repositoryId"), repositoryId)
        .orderBy(r.field("created").desc).limit(1)
    }.map(RevisionRecord(r.resultName)).single.apply()
  }

  /**
   * Returns up to count rows, newest created first, and an empty list when the repository has
   * none.
   */
  def findLatestUpdates(repositoryId: Int, count: Int)(implicit io: IOContext): List[RevisionRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(RevisionRecord as r)
        .where
        .eq(r.field("repositoryId"), repositoryId)
        .orderBy(r.field("created").desc).limit(count)
    }.map(RevisionRecord(r.resultName)).list().apply()
  }

  /**
   * The id is the only value taken from the database; every other field in the returned record is
   * the caller's argument.
   */
  def create(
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
    updated: ZonedDateTime
  )(implicit io: IOContext): RevisionRecord = {
    withDBSession(io) { implicit session =>
      val column = RevisionRecord.column
      val generatedKey = withSQL {
        insert.into(RevisionRecord).namedValues(
          column.field("repositoryId") -> repositoryId,
          column.field("revision") -> revision,
          column.field("message") -> message,
          column.field("author") -> author,
          column.field("authorMailAddress") -> authorMailAddress,
          column.field("authorUserId") -> authorUserId,
          // timestamps are bound through their instant
          column.field("committedOn").->(committedOn)(ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) => ps.setTimestamp(idx, Timestamp.from(v.toInstant)) }),
          column.field("createdUserId") -> createdUserId,
          column.field("created").->(created)(ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) => ps.setTimestamp(idx, Timestamp.from(v.toInstant)) }),
          column.field("updatedUserId") -> updatedUserId,
          column.field("updated").->(updated)(ParameterBinderFactory[ZonedDateTime] { v => (ps, idx) => ps.setTimestamp(idx, Timestamp.from(v.toInstant)) })
        )
      }.updateAndReturnGeneratedKey().apply()
      // updateAndReturnGeneratedKey yields a Long, so toInt narrows it to fit the record's Int id.
      RevisionRecord(
        id = generatedKey.toInt,
        repositoryId = repositoryId,
        revision = revision,
        message = message,
        author = author,
        authorMailAddress = authorMailAddress,
        authorUserId = authorUserId,
        committedOn = committedOn,
        createdUserId = createdUserId,
        created = created,
        updatedUserId = updatedUserId,
        updated = updated
      )
    }
  }
}

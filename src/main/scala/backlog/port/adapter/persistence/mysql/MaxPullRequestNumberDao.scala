/*
 * Reads and writes rows of the table behind MaxPullRequestNumberRecord, keyed by repositoryId and
 * holding a maximum pull request number plus creator and updater columns. Each method runs its SQL
 * inside a session that withDBSession takes from the given IOContext. Lookup, insert, full-row
 * update and delete all match on repositoryId alone.
 */
package backlog.port.adapter.persistence.mysql

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.MaxPullRequestNumberRecord
import backlog.support.IOContext
import scalikejdbc._

object MaxPullRequestNumberDao extends DaoOnJDBC {
  /**
   * Table alias used by find, so that result columns can be read back through mprn.resultName.
   */
  val mprn = MaxPullRequestNumberRecord.syntax("mprn")

  val column = MaxPullRequestNumberRecord.column

  /**
   * Gives None when no row has this repositoryId; single fails if more than one row matches.
   */
  def find(repositoryId: Int)(implicit io: IOContext): Option[MaxPullRequestNumberRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select.from(MaxPullRequestNumberRecord as mprn)
        .where.eq(mprn.field("repositoryId"), repositoryId)
    }.map(MaxPullRequestNumberRecord(mprn.resultName)).single.apply()
  }

  def create(repositoryId: Int, maxNumber: Int, createdUserId: Option[Int] = None,
    created: java.time.ZonedDateTime, updatedUserId: Option[Int] = None,
    updated: java.time.ZonedDateTime)(implicit io: IOContext): MaxPullRequestNumberRecord = withDBSession(io) { implicit session =>
    withSQL {
      insert.into(MaxPullRequestNumberRecord).columns(
        column.field("repositoryId"),
        column.field("maxNumber"),
        column.field("createdUserId"),
        column.field("created"),
        column.field("updatedUserId"),
        column.field("updated")
      ).values(
          repositoryId,
          maxNumber,
          createdUserId,
          created,
          updatedUserId,
          updated
        )
    }.update.apply()

    // Built from the arguments rather than read back, so it holds exactly the values passed to the
    // insert.
    MaxPullRequestNumberRecord(
      repositoryId = repositoryId,
      maxNumber = maxNumber,
      createdUserId = createdUserId,
      created = created,
      updatedUserId = updatedUserId,
      updated = updated)
  }
  def save(entity: MaxPullRequestNumberRecord)(implicit io: IOContext): MaxPullRequestNumberRecord = withDBSession(io) { implicit session =>
    withSQL {
      // The set list also writes repositoryId, but with the same value the where clause matches
      // on, so the key stays unchanged.
      update(MaxPullRequestNumberRecord).set(
        column.field("repositoryId") -> entity.repositoryId,
        column.field("maxNumber") -> entity.maxNumber,
        column.field("createdUserId") -> entity.createdUserId,
        column.field("created") -> entity.created,
        column.field("updatedUserId") -> entity.updatedUserId,
        column.field("updated") -> entity.updated
      ).where.eq(column.field("repositoryId"), entity.repositoryId)
    }.update.apply()
    // Returns the argument as given, whatever number of rows the update changed.
    entity
  }
  def destroy(entity: MaxPullRequestNumberRecord)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    withSQL {
      delete.from(MaxPullRequestNumberRecord).where.eq(column.field("repositoryId"), entity.repositoryId)
    }.update.apply()
  }

}

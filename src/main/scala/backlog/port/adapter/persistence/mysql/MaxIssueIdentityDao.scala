/*
 * Stores one row per project holding that project's maxKeyId, using scalikejdbc queries that run
 * inside withDBSession for the given IOContext. findByProjectId reads the row with SELECT ... FOR
 * UPDATE. A caller can therefore read the row, change maxKeyId and call save in the same
 * transaction while other writers wait. create inserts a row, and save and destroy find the row by
 * projectId.
 */
package backlog.port.adapter.persistence.mysql

import backlog.infrastructure.jdbc.DaoOnJDBC
import java.time.ZonedDateTime
import scalikejdbc._

import backlog.support.IOContext
import backlog.port.adapter.persistence.record.MaxIssueIdentityRecord

object MaxIssueIdentityDao extends DaoOnJDBC {
  val mii = MaxIssueIdentityRecord.syntax("mii")
  val column = MaxIssueIdentityRecord.column

  def findByProjectId(projectId: Int)(implicit io: IOContext): Option[MaxIssueIdentityRecord] = withDBSession(io) { implicit session =>
    withSQL {
      // The row lock lasts until the enclosing transaction ends. single() gives None when the
      // project has no row.
      select.from(MaxIssueIdentityRecord as mii).where.eq(mii.field("projectId"), projectId)
        .forUpdate
    }.map(MaxIssueIdentityRecord(mii.resultName)).single().apply()
  }

  def create(projectId: Int, maxKeyId: Int, createdUserId: Option[Int] = None, created: ZonedDateTime,
    updatedUserId: Option[Int] = None, updated: ZonedDateTime)(implicit io: IOContext): MaxIssueIdentityRecord = withDBSession(io) { implicit session =>
    withSQL {
      insert.into(MaxIssueIdentityRecord).columns(
        column.field("projectId"),
        column.field("maxKeyId"),
        column.field("createdUserId"),
        column.field("created"),
        column.field("updatedUserId"),
        column.field("updated")
      ).values(
          projectId,
          maxKeyId,
          createdUserId,
          created,
          updatedUserId,
          updated
        )
    }.update().apply()

    // The result is built from the arguments rather than read back, since every stored column
    // comes from them.
    MaxIssueIdentityRecord(
      projectId = projectId,
      maxKeyId = maxKeyId,
      createdUserId = createdUserId,
      created = created,
      updatedUserId = updatedUserId,
      updated = updated
    )
  }

  def save(entity: MaxIssueIdentityRecord)(implicit io: IOContext): MaxIssueIdentityRecord = withDBSession(io) { implicit session =>
    withSQL {
      // Every column is rewritten from entity. When no row has this projectId, nothing changes and
      // no error is raised.
      update(MaxIssueIdentityRecord).set(
        column.field("projectId") -> entity.projectId,
        column.field("maxKeyId") -> entity.maxKeyId,
        column.field("createdUserId") -> entity.createdUserId,
        column.field("created") -> entity.created,
        column.field("updatedUserId") -> entity.updatedUserId,
        column.field("updated") -> entity.updated
      ).where.eq(column.field("projectId"), entity.projectId)
    }.update().apply()
    entity
  }

  def destroy(entity: MaxIssueIdentityRecord)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    withSQL {
      // Only entity.projectId is used to pick the row.
      delete.from(MaxIssueIdentityRecord).where.eq(column.field("projectId"), entity.projectId)
    }.update().apply()
  }

}

/*
 * Reads, inserts and deletes rows of the issue fixed-version summary table through ScalikeJDBC,
 * with each call running in a session taken from the implicit IOContext. Rows are keyed by a
 * generated id and grouped by project, optional version and status. Several rows can share one
 * grouping, and destroyFirst removes only the one with the lowest id.
 */
package backlog.port.adapter.persistence.mysql

import java.time.ZonedDateTime
import backlog.port.adapter.persistence.record._
import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.support.IOContext
import scalikejdbc._

object IssueFixedVersionSummaryDao extends DaoOnJDBC {
  /**
   * Alias used by find and by the inner select of destroyFirst.
   */
  val ifvs = IssueFixedVersionSummaryRecord.syntax("ifvs")
  /**
   * Derived-table alias whose columns reuse the result names of ifvs, so destroyFirst can select
   * id from its inner query.
   */
  val sifvs = SubQuery.syntax("sifvs", ifvs.resultName)
  /**
   * Unaliased column names, used by the insert and by the outer delete conditions.
   */
  val column = IssueFixedVersionSummaryRecord.column

  /**
   * 検索
   * @param id ID
   * @return IssueFixedVersionSummaryRecordインスタンス
   */
  def find(id: Int)(implicit io: IOContext): Option[IssueFixedVersionSummaryRecord] = {
    withDBSession(io) { implicit session =>
      withSQL {
        // Yields None when no row has this id.
        select.from(IssueFixedVersionSummaryRecord as ifvs).where.eq(ifvs.field("id"), id)
      }.map(IssueFixedVersionSummaryRecord(ifvs.resultName)).single.apply()
    }
  }

  /**
   * 保存
   * @param projectId プロジェクトID
   * @param versionId バージョンID
   * @param statusId 状態ID
   * @param createdUserId 作成者ID
   * @param created 作成日時
   * @param updatedUserId 更新者ID
   * @param updated 更新日時
   * @return IssueFixedVersionSummaryRecordインスタンス
   */
  def create(projectId: Int, versionId: Option[Int] = None, statusId: Int, createdUserId: Option[Int] = None, created: ZonedDateTime, updatedUserId: Option[Int] = None, updated: ZonedDateTime)(implicit io: IOContext): IssueFixedVersionSummaryRecord = {
    withDBSession(io) { implicit session =>
      // The generated key is narrowed to Int, and the returned record is built from the arguments
      // rather than read back.
      val generatedKey = withSQL {
        insert.into(IssueFixedVersionSummaryRecord).columns(
          column.projectId,
          column.versionId,
          column.statusId,
          column.createdUserId,
          column.created,
          column.updatedUserId,
          column.updated
        ).values(
            projectId,
            versionId,
            statusId,
            createdUserId,
            created,
            updatedUserId,
            updated
          )
      }.updateAndReturnGeneratedKey.apply()

      IssueFixedVersionSummaryRecord(
        id = generatedKey.toInt,
        projectId = projectId,
        versionId = versionId,
        statusId = statusId,
        createdUserId = createdUserId,
        created = created,
        updatedUserId = updatedUserId,
        updated = updated
      )
    }
  }

  /**
   * 先頭の1件を削除
   * @param projectId プロジェクトID
   * @param versionId バージョンID
   * @param statusId 状態ID
   */
  def destroyFirst(projectId: Int, versionId: Option[Int] = None, statusId: Int)(implicit ctx: IOContext): Unit = {
    withDBSession(ctx) { implicit session =>
      withSQL {
        // A None versionId is matched with IS NULL, because equality against NULL matches nothing
        // in SQL. The lowest-id row is picked inside a derived table because MySQL rejects LIMIT
        // in an IN subquery, and it also rejects reading the delete target directly. For example,
        // if ids 5 and 7 match project 1, no version and status 2, only 5 is deleted. Nothing is
        // deleted when no row matches.
        delete
          .from(IssueFixedVersionSummaryRecord)
          .where
          .eq(column.projectId, projectId)
          .and(
            if (versionId.isDefined) Some(sqls.eq(column.versionId, versionId.get)) else Some(sqls.isNull(column.versionId))
          )
          .and.in(
            column.id,
            select(sqls"id").from(
              select(sqls"id").from(IssueFixedVersionSummaryRecord as ifvs)
                .where
                .eq(ifvs.statusId, statusId)
                .and
                .eq(ifvs.projectId, projectId)
                .and(if (versionId.isDefined) Some(sqls.eq(ifvs.versionId, versionId.get)) else Some(sqls.isNull(ifvs.versionId)))
                .orderBy(ifvs.id)
                .limit(1)
                .as(sifvs)
            )
          )
      }.update.apply()
    }
  }
}

package backlog.port.adapter.persistence.mysql

import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.IssueComponentSummaryRecord
import backlog.support.IOContext

import scalikejdbc._

/** 課題コンポーネント毎件数集計データ Data Access Object */
object IssueComponentSummaryDao extends DaoOnJDBC {

  // --------------------------------------------------
  // Syntax providers

  /** alias for IssueComponentSummaryRecord */
  val ics = IssueComponentSummaryRecord.syntax("ics")
  /**
   * Alias for the derived table in destroyFirst, because MySQL requires every derived table to
   * have a name.
   */
  val sics = SubQuery.syntax("sics", ics.resultName)

  /** column name enum */
  val column = IssueComponentSummaryRecord.column

  // --------------------------------------------------
  // Main logic

  /**
   * 主キーで取得する。存在しない場合は None 。
   * @param id ID
   * @return レコード。見つからなければ None
   */
  def find(id: Int)(implicit ctx: IOContext): Option[IssueComponentSummaryRecord] =
    // Looks up by the key, so at most one row can match, and a missing id yields None instead of
    // an error.
    withDBSession(ctx) { implicit session =>
      withSQL {
        select
          .from(IssueComponentSummaryRecord as ics)
          .where
          .eq(ics.id, id)
      }.map(IssueComponentSummaryRecord(ics.resultName)).single().apply()
    }

  /**
   * DB に新規レコードを INSERT して、挿入したレコードを返す。
   * @param projectId 課題の所属するプロジェクト ID
   * @param componentId 課題の分類。無い可能性もある。
   * @param statusId 課題の状態
   * @param createdUserId 登録したユーザ ID
   * @param created 登録日時
   * @param updatedUserId 更新したユーザ ID
   * @param updated 更新日時
   * @return 挿入したレコード
   */
  def create(
    projectId: Int,
    componentId: Option[Int] = None,
    statusId: Int,
    createdUserId: Option[Int] = None,
    created: ZonedDateTime,
    updatedUserId: Option[Int] = None,
    updated: ZonedDateTime
  )(implicit ctx: IOContext): IssueComponentSummaryRecord = {
    val generatedKey = withDBSession(ctx) { implicit session =>
      withSQL {
        insert
          .into(IssueComponentSummaryRecord)
          .columns(
            column.projectId,
            column.componentId,
            column.statusId,
            column.createdUserId,
            column.created,
            column.updatedUserId,
            column.updated
          )
          .values(
            projectId,
            componentId,
            statusId,
            createdUserId,
            created,
            updatedUserId,
            updated
          )
      }.updateAndReturnGeneratedKey.apply()
    }
    // Built from the arguments and the generated key instead of being read back, so it shows only
    // what was passed in.
    IssueComponentSummaryRecord(
      id = generatedKey.toInt,
      projectId,
      componentId,
      statusId,
      createdUserId,
      created,
      updatedUserId,
      updated
    )
  }

  /**
   * 該当データの内 ID が最も若いものを1件削除する。
   * @param projectId 課題の所属するプロジェクト ID
   * @param componentId 課題の分類。無い可能性もある。
   * @param statusId 課題の状態
   */
  def destroyFirst(
    projectId: Int,
    componentId: Option[Int] = None,
    statusId: Int
  )(implicit ctx: IOContext): Unit = {
    // Deletes at most one row, the one with the smallest id, and does nothing when no row matches.
    // A None componentId is matched with IS NULL, because comparing with = NULL never matches a
    // row.
    withDBSession(ctx) { implicit session =>
      withSQL {
        delete
          .from(IssueComponentSummaryRecord)
          .where
          .eq(column.projectId, projectId)
          .and(if (componentId.isDefined) Some(sqls.eq(column.componentId, componentId.get)) else Some(sqls.isNull(column.componentId)))
          .and
          .in(column.id,
            // MySQL cannot select from the table being deleted, so the id is taken through a derived table
            select(sqls"id")
            .from(
              select(sqls"id")
                .from(IssueComponentSummaryRecord as ics)
                .where
                .eq(ics.statusId, statusId)
                .and
                .eq(ics.projectId, projectId)
                .and(if (componentId.isDefined) Some(sqls.eq(ics.componentId, componentId.get)) else Some(sqls.isNull(ics.componentId)))
                .orderBy(ics.id)
                .limit(1) as sics)
          )
      }.update().apply()
    }
  }
}

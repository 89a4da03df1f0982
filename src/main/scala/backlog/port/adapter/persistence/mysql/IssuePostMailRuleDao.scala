/*
 * Data-access object that reads and writes issue post mail rule rows through ScalikeJDBC. Lookups,
 * inserts, updates and deletes all key on the id column, and each method runs inside the session
 * withDBSession provides for the caller's IOContext.
 */
package backlog.port.adapter.persistence.mysql

import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.IssuePostMailRuleRecord
import backlog.support.IOContext
import scalikejdbc._

object IssuePostMailRuleDao extends DaoOnJDBC {

   /**
    * The "ipmr" alias is only used by the select in find. Insert, update and delete use the
    * unaliased column names instead.
    */
   val ipmr = IssuePostMailRuleRecord.syntax("ipmr")
   val column = IssuePostMailRuleRecord.column

  def find(id: Int)(implicit ctx: IOContext): Option[IssuePostMailRuleRecord] = withDBSession(ctx) { implicit session =>
    withSQL {
      // single() yields None when no row has this id. ScalikeJDBC throws if more than one row
      // matches.
      select.from(IssuePostMailRuleRecord as ipmr).where.eq(ipmr.field("id"), id)
    }.map(IssuePostMailRuleRecord(ipmr.resultName)).single().apply
  }

  /**
   * The created and updated timestamps and the user ids are written exactly as passed. The audit
   * user ids default to None.
   */
  def create(projectId: Int, ruleName: String, mailAddress: String, autoSettingXml: String, filteringXml: String, createdUserId: Option[Int] = None, created: ZonedDateTime, updatedUserId: Option[Int] = None, updated: ZonedDateTime)(implicit ctx: IOContext): IssuePostMailRuleRecord = withDBSession(ctx) { implicit session =>
    val generatedKey = withSQL {
      insert.into(IssuePostMailRuleRecord).columns(
        column.field("projectId"),
        column.field("ruleName"),
        column.field("mailAddress"),
        column.field("autoSettingXml"),
        column.field("filteringXml"),
        column.field("createdUserId"),
        column.field("created"),
        column.field("updatedUserId"),
        column.field("updated")
      ).values(
        projectId,
        ruleName,
        mailAddress,
        autoSettingXml,
        filteringXml,
        createdUserId,
        created,
        updatedUserId,
        updated
      )
    }.updateAndReturnGeneratedKey.apply
    // The record is built from the arguments rather than read back from the row. For example, a
    // generated key of 42L gives id 42.
    IssuePostMailRuleRecord(
      id = generatedKey.toInt,
      projectId,
      ruleName,
      mailAddress,
      autoSettingXml,
      filteringXml,
      createdUserId,
      created,
      updatedUserId,
      updated)
  }

  def save(entity: IssuePostMailRuleRecord)(implicit ctx: IOContext): IssuePostMailRuleRecord = withDBSession(ctx) { implicit session =>
    withSQL {
      // The id column is also set, but only to the value the where clause already matches.
      update(IssuePostMailRuleRecord).set(
        column.field("id") -> entity.id,
        column.field("projectId") -> entity.projectId,
        column.field("ruleName") -> entity.ruleName,
        column.field("mailAddress") -> entity.mailAddress,
        column.field("autoSettingXml") -> entity.autoSettingXml,
        column.field("filteringXml") -> entity.filteringXml,
        column.field("createdUserId") -> entity.createdUserId,
        column.field("created") -> entity.created,
        column.field("updatedUserId") -> entity.updatedUserId,
        column.field("updated") -> entity.updated
      ).where.eq(column.field("id"), entity.id)
    }.update().apply
    // The argument is returned unchanged whatever the affected row count. An id with no matching
    // row updates nothing and raises no error.
    entity
  }

  def destroy(entity: IssuePostMailRuleRecord)(implicit ctx: IOContext): Unit = withDBSession(ctx) { implicit session =>
    withSQL {
      // Only entity.id is used. Deleting an id that is already gone affects zero rows without
      // failing.
      delete.from(IssuePostMailRuleRecord).where.eq(column.field("id"), entity.id)
    }.update().apply
  }

}

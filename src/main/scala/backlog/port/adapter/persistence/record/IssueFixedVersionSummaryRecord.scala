/*
 * Maps rows of the issue_fixed_version_summary table to an immutable record, with the companion
 * giving scalikejdbc the table metadata and the extractors used by queries that alias the table.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime
import scalikejdbc._
import scalikejdbc.jsr310._

case class IssueFixedVersionSummaryRecord(id: Int, projectId: Int, versionId: Option[Int] = None,
                                          statusId: Int, createdUserId: Option[Int] = None, created: ZonedDateTime,
                                          updatedUserId: Option[Int] = None, updated: ZonedDateTime)

object IssueFixedVersionSummaryRecord extends SQLSyntaxSupport[IssueFixedVersionSummaryRecord] {
  override val tableName = "issue_fixed_version_summary"
  /**
   * The columns are listed explicitly, so each field name read below must resolve to one of these
   * entries.
   */
  override val columns = Seq("ID", "PROJECT_ID", "VERSION_ID", "STATUS_ID", "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED")

  /**
   * Delegates to the ResultName overload, so both overloads read the same alias-prefixed column
   * labels.
   */
  def apply(ifvs: SyntaxProvider[IssueFixedVersionSummaryRecord])(rs: WrappedResultSet): IssueFixedVersionSummaryRecord = apply(ifvs.resultName)(rs)
  /**
   * Nullable columns become Option values, and created and updated rely on the jsr310 import to
   * bind ZonedDateTime.
   */
  def apply(ifvs: ResultName[IssueFixedVersionSummaryRecord])(rs: WrappedResultSet): IssueFixedVersionSummaryRecord = new IssueFixedVersionSummaryRecord(
    id = rs.get(ifvs.field("id")),
    projectId = rs.get(ifvs.field("projectId")),
    versionId = rs.get(ifvs.field("versionId")),
    statusId = rs.get(ifvs.field("statusId")),
    createdUserId = rs.get(ifvs.field("createdUserId")),
    created = rs.get(ifvs.field("created")),
    updatedUserId = rs.get(ifvs.field("updatedUserId")),
    updated = rs.get(ifvs.field("updated"))
  )
}

/*
 * Counts indexing jobs in a given status whose issue-id parameter equals a given value, joining
 * each queue row to its parameter rows inside a withDBSession session.
 */
package backlog
package port.adapter.persistence.mysql

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.application.job.IndexingIssueJob
import backlog.port.adapter.persistence.record._
import backlog.support.IOContext
import scalikejdbc._

object IndexingJobQueueDao extends DaoOnJDBC {
  private val jq = JobQueueRecord.syntax("jq")
  private val jp = JobParameterRecord.syntax("jp")

  def count(status: Int, issueIdValue: String)(implicit io: IOContext): Int = withDBSession(io) { implicit session =>
    withSQL {
      // An ungrouped count yields one row, so get never meets None; joined rows are counted, so
      // duplicate matching parameters add to it.
      select(sqls"count(${jq.field("id")})")
        .from(JobQueueRecord as jq)
        .innerJoin(JobParameterRecord as jp).on(jp.field("jobQueueId"), jq.field("id"))
        .where
        .eq(jq.field("jobName"), IndexingIssueJob.name)
        .and
        .eq(jq.field("status"), status)
        .and
        .eq(jp.field("name"), IndexingIssueJob.PARAM_ISSUE_ID)
        .and
        .eq(jp.field("value"), issueIdValue)
    }.map(_.int(1)).single().apply().get
  }
}

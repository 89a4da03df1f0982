package backlog.application.job

import backlog.domain.model.issue.IssueId
import backlog.domain.model.job.JobContext

/** Removes a deleted issue from the Solr issue index. */
object DeleteSolrIssueIndexJob {

  val name = "DeleteSolrIssueIndexJob"

  val PARAM_ISSUE_ID = "issueId"

  def createJobContext(issueId: IssueId): JobContext =
    JobContexts.of(PARAM_ISSUE_ID -> issueId.value.toString)
}

package backlog.application.job

import backlog.domain.model.issue.IssueId
import backlog.domain.model.job.JobContext

/** Adds or refreshes an issue in the full-text index. */
object IndexingIssueJob {

  val name = "IndexingIssueJob"

  val PARAM_ISSUE_ID = "issueId"

  def createJobContext(issueId: IssueId): JobContext =
    JobContexts.of(PARAM_ISSUE_ID -> issueId.value.toString)
}

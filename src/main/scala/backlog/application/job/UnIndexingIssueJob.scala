package backlog.application.job

import backlog.domain.model.issue.IssueId
import backlog.domain.model.job.JobContext
import backlog.domain.model.space.SpaceId

/** Removes a deleted issue of a space from the full-text index. */
object UnIndexingIssueJob {

  val name = "UnIndexingIssueJob"

  val PARAM_SPACE_ID = "spaceId"

  val PARAM_ISSUE_ID = "issueId"

  def createJobContext(spaceId: SpaceId, issueId: IssueId): JobContext =
    JobContexts.of(PARAM_SPACE_ID -> spaceId.value.toString, PARAM_ISSUE_ID -> issueId.value.toString)
}

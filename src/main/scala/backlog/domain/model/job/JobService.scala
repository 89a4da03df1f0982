package backlog.domain.model.job

import backlog.application.job.Job
import backlog.domain.model.activity.ProjectActivity
import backlog.domain.model.issue.IssueId
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.SpaceId
import backlog.domain.model.wiki.{ JobPageUpdatedType, WikiId }

/** Queues background jobs and runs the queued entries of a job. */
trait JobService {

  def queueJob(jobName: String, context: JobContext): Unit

  /** Takes the waiting entries of job that its permits allow and runs them. */
  def run(job: Job): Unit

  def queueIndexingIssueJob(issueId: IssueId): Unit

  def queueUnIndexingIssueJob(spaceId: SpaceId, issueId: IssueId): Unit

  def queueIndexingPageJob(wikiId: WikiId, jobPageUpdatedType: JobPageUpdatedType): Unit

  def queueDeleteProjectJob(projectId: ProjectId): Unit

  def queueRequestWebhookJob(activity: ProjectActivity): Unit

  def queueRequestWebhookJob(activities: List[ProjectActivity]): Unit
}

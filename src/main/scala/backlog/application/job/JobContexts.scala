package backlog.application.job

import backlog.domain.model.job.{ JobContext, JobQueueId }

/** Builds the context of a job that is not queued yet (queueing sets its queue id). */
private[job] object JobContexts {

  def of(parameters: (String, String)*): JobContext =
    JobContext(JobQueueId(0L), parameters.toMap, Map.empty)
}

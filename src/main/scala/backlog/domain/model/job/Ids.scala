/*
 * Long-valued ids of job queue entries and of their recorded failure causes.
 */
package backlog.domain.model.job

case class JobQueueId(value: Long)

case class JobFailCauseId(value: Long)

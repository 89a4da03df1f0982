package backlog.domain.model.job

/** Named parameters of a queued job, stored with its queue entry. */
case class JobContext(jobQueueId: JobQueueId, parameters: Map[String, String], blobParameters: Map[String, Array[Byte]])

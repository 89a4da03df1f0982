/*
 * Stores background jobs as queue rows in the database, each with a job context, and runs them.
 * The enqueue methods do nothing when the configuration reports test mode. Otherwise they write a
 * queue row and its context in one local transaction, and log the outcome asynchronously. run
 * dequeues work for a job: processing rows past their timeout are marked failed, and the freed
 * slots, up to job.permits, are filled with waiting rows switched to processing. Each dequeued row
 * is then started, executed and marked succeeded or failed, with a failure cause recorded.
 */
package backlog.port.adapter.job

import backlog.application.job._
import backlog.domain.model.activity.{ ProjectActivity, ProjectActivityId }
import backlog.domain.model.config.BacklogConfiguration
import backlog.domain.model.issue.IssueId
import backlog.domain.model.job._
import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.SpaceId
import backlog.domain.model.webhook.{ WebhookId, WebhookRepository }
import backlog.domain.model.wiki.{ JobPageUpdatedType, WikiId }
import backlog.support.{ Contexts, IOContext, IOContextProvider }
import com.typesafe.scalalogging.LazyLogging
import javax.inject.Inject

import scala.concurrent.Future

class JobServiceOnDB @Inject() (
    contexts: Contexts,
    ioContextProvider: IOContextProvider,
    configuration: BacklogConfiguration,
    webhookRepository: WebhookRepository,
    jobQueueRepository: JobQueueRepository,
    indexingJobQueueRepository: IndexingJobQueueRepository,
    jobContextRepository: JobContextRepository,
    jobFailCauseRepository: JobFailCauseRepository
) extends JobService with LazyLogging {

  import contexts.appOperations

  /**
   * Fire-and-forget: the caller gets Unit at once, and a failed insert is only logged, never
   * rethrown.
   */
  override def queueJob(jobName: String, context: JobContext): Unit = {
    if (!configuration.isTest) {
      val f = ioContextProvider.futureLocalTx { implicit io =>
        for {
          queue <- jobQueueRepository.add(JobQueue.newJobQueue(jobName))
          // The context is copied with the new queue id so that it can later be found by
          // jobContextOfJobQueue, and it is stored under the queue's creator and creation time.
          ctx   <- jobContextRepository.add(context.copy(jobQueueId = queue.id), queue.createdUserId, queue.created)
        } yield ctx
      }
      f.onComplete {
        case scala.util.Success(ctx) => logger.info(s"QueueJob success.(jobName:$jobName, context:$ctx)")
        case scala.util.Failure(t)   => logger.error(s"QueueJob failure.(jobName:$jobName, context:$context)", t)
      }
    }
  }

  override def run(job: Job): Unit = {
    logger.debug(s"Run.(${job.name})")
    // Nothing here blocks; dequeue failures are logged and the loop below never runs for them.
    val dequeued = dequeue(job)
    dequeued.onFailure {
      case t: Throwable => logger.error(s"Dequeue failed.(${job.name})", t)
    }
    for {
      queues <- dequeued
    } {
      if (queues.isEmpty) {
        logger.debug(s"No job.(${job.name})")
      }
      else {
        queues.foreach { queue =>
          // Each queue is started independently, so one job's failure is logged without affecting
          // its siblings.
          startJob(job, queue).map(Some(_)).onFailure {
            case t: Throwable => logger.error(s"job failed.(${job.name})", t)
          }
        }
      }
    }
  }

  private def dequeue(job: Job): Future[List[JobQueue]] = {
    logger.debug(s"Dequeue.(${job.name})")
    ioContextProvider.futureLocalTx { implicit io =>
      for {
        // Only up to job.permits processing rows are read, without asUpdate, to count the slots
        // already in use.
        processing <- jobQueueRepository.allJobQueueOfNameAndStatus(job.name, JobQueueStatus.Processing, limit = job.permits, asUpdate = false)
        timeout = processing.filter(_.isProcessingTimeout(job.processingTimeoutMillis))
        _ <- Future.sequence(timeout.map { jobQueue =>
          jobFailed(jobQueue, new JobTimeoutException)
        })
        waiting <- {
          // Example: permits 3, two processing rows, one of them timed out: 2 - 1 = 1 active, so
          // beProcessing = 3 - 1 = 2 waiting rows are taken.
          if (processing.length - timeout.length < job.permits) {
            // dequeue
            val beProcessing = job.permits - (processing.length - timeout.length)
            if (processing.length > 0) {
              logger.info(s"Dequeue( job.permits=${job.permits}, processing.length=${processing.length}, beProcessing=${beProcessing} )")
            }
            // Only this read passes asUpdate = true, and it is limited to the free slots, so the
            // fetched waiting rows are the ones switched to processing below.
            jobQueueRepository.allJobQueueOfNameAndStatus(job.name, JobQueueStatus.Waiting, limit = beProcessing, asUpdate = true)
          }
          else {
            Future.successful(Nil)
          }
        }
        queues <- Future.sequence {
          waiting.map { queue =>
            jobQueueRepository.update(queue.processing)
          }
        }
      } yield {
        queues
      }
    }
  }

  /**
   * Runs outside a futureLocalTx, using the context from ioContextProvider.get(). The steps are:
   * mark the row started, load its context, execute the job, then mark it succeeded.
   */
  private def startJob(job: Job, queue: JobQueue): Future[JobQueue] = {
    implicit val io = ioContextProvider.get()

    logger.info(s"Job started.($queue)")
    val startTime = System.currentTimeMillis
    jobQueueRepository.update(queue.start).flatMap { started =>
      try {
        val result = for {
          context <- jobContextRepository.jobContextOfJobQueue(started.id)
          _       <- job.execute(context)
          success <- jobQueueRepository.update(started.succeed)
        } yield {
          success
        }
        // This is logged when the future chain has been assembled, which need not be when the job
        // has completed.
        logger.info(s"Job finished.($queue) Time:${System.currentTimeMillis - startTime}ms")
        // A failure anywhere in the asynchronous chain marks the started row failed, and the
        // caller receives the result of that failure update.
        result.recoverWith {
          case t => jobFailed(started, t)
        }
      }
      catch {
        // This catches exceptions thrown synchronously while the chain is being built, for example
        // by job.execute itself.
        case t: Throwable => jobFailed(started, t)
      }
    }
  }

  private def jobFailed(jobQueue: JobQueue, ex: Throwable)(implicit io: IOContext): Future[JobQueue] = {
    logger.error(s"Job failed.($jobQueue)", ex)
    // The future returned by the cause insert is not sequenced with the status update, so the
    // returned future reflects only the update.
    jobFailCauseRepository.add(JobFailCause(jobQueue.id, ex))
    jobQueueRepository.update(jobQueue.failed)
  }

  override def queueIndexingIssueJob(issueId: IssueId): Unit = {
    if (!configuration.isTest) {
      val context = IndexingIssueJob.createJobContext(issueId)
      val jobName = IndexingIssueJob.name
      val f = ioContextProvider.futureLocalTx { implicit io =>
        // Deduplicates the work: if a waiting indexing job already exists for this issue, nothing
        // is added, and None marks the skip for logging.
        indexingJobQueueRepository.exists(JobQueueStatus.Waiting, issueId).flatMap {
          case false =>
            jobQueueRepository.add(JobQueue.newJobQueue(jobName)).flatMap { queue =>
              jobContextRepository.add(context.copy(jobQueueId = queue.id), queue.createdUserId, queue.created).map(Some(_))
            }
          case true =>
            Future.successful(None)
        }
      }
      f.onComplete {
        case scala.util.Success(Some(ctx)) => logger.info(s"QueueJob success.(jobName:$jobName, context:$ctx)")
        case scala.util.Success(None)      => logger.info(s"QueueJob skipped.(jobName:$jobName, issueId:$issueId))")
        case scala.util.Failure(t)         => logger.error(s"QueueJob failure.(jobName:$jobName, context:$context)")
      }
    }
  }

  override def queueUnIndexingIssueJob(spaceId: SpaceId, issueId: IssueId): Unit = {
    // Two separate jobs are queued, each in its own transaction, so one can succeed while the
    // other fails.
    queueJob(UnIndexingIssueJob.name, UnIndexingIssueJob.createJobContext(spaceId, issueId))
    queueJob(DeleteSolrIssueIndexJob.name, DeleteSolrIssueIndexJob.createJobContext(issueId))
  }

  override def queueIndexingPageJob(wikiId: WikiId, jobPageUpdatedType: JobPageUpdatedType): Unit = {
    val context = IndexingPageJob.createJobContext(wikiId, jobPageUpdatedType)
    queueJob(IndexingPageJob.name, context)
  }

  override def queueDeleteProjectJob(projectId: ProjectId): Unit = {
    val context = DeleteProjectJob.createJobContext(projectId, DeleteProjectJob.DELETE_KIND_ISSUE)
    queueJob(DeleteProjectJob.name, context)
  }

  override def queueRequestWebhookJob(activity: ProjectActivity): Unit = {
    val io = ioContextProvider.readOnly
    // The webhooks are read in a read-only context. One RequestWebhookJob is queued for each
    // webhook of the activity's project that matches its activity type.
    webhookRepository.allWebhookOfProject(activity.projectId, activity.activityType)(io).foreach { webhooks =>
      webhooks.foreach { webhook =>
        queueRequestWebhookJob(webhook.id, activity.id)
      }
    }
  }

  override def queueRequestWebhookJob(activities: List[ProjectActivity]): Unit = {
    activities.foreach(queueRequestWebhookJob(_))
  }

  /**
   * A public overload beyond the interface. It queues one request job for a single webhook and
   * activity pair.
   */
  def queueRequestWebhookJob(webhookId: WebhookId, projectActivityId: ProjectActivityId): Unit = {
    val context = RequestWebhookJob.createJobContext(webhookId, projectActivityId)
    queueJob(RequestWebhookJob.name, context)
  }

}

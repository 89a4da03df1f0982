package backlog.application.job

import backlog.domain.model.job.JobContext
import backlog.domain.model.wiki.{ JobPageUpdatedType, WikiId }

/** Brings a created, updated or deleted wiki page's full-text index up to date. */
object IndexingPageJob {

  val name = "IndexingPageJob"

  val PARAM_WIKI_ID = "wikiId"

  val PARAM_UPDATED_TYPE = "updatedType"

  def createJobContext(wikiId: WikiId, jobPageUpdatedType: JobPageUpdatedType): JobContext =
    JobContexts.of(PARAM_WIKI_ID -> wikiId.value.toString, PARAM_UPDATED_TYPE -> jobPageUpdatedType.toString)
}

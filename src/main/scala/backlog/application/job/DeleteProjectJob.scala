package backlog.application.job

import backlog.domain.model.job.JobContext
import backlog.domain.model.project.ProjectId

/** Deletes, in the background, the data of the given kind of a deleted project. */
object DeleteProjectJob {

  val name = "DeleteProjectJob"

  val PARAM_PROJECT_ID = "projectId"

  val PARAM_DELETE_KIND = "deleteKind"

  /** Delete the project's issues. */
  val DELETE_KIND_ISSUE = "issue"

  def createJobContext(projectId: ProjectId, deleteKind: String): JobContext =
    JobContexts.of(PARAM_PROJECT_ID -> projectId.value.toString, PARAM_DELETE_KIND -> deleteKind)
}

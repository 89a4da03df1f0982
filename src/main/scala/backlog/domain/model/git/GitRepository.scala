package backlog.domain.model.git

import java.time.ZonedDateTime

import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId

/** A git repository of a project; `name` is unique in the project and part of its URLs. */
case class GitRepository(id: GitRepositoryId,
                         projectId: ProjectId,
                         name: String,
                         description: Option[String],
                         hookUrl: Option[String],
                         displayOrder: Int,
                         createdUserId: Option[UserId],
                         created: ZonedDateTime,
                         updatedUserId: Option[UserId],
                         updated: ZonedDateTime)

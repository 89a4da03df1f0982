package backlog.domain.model.subversion

import java.time.ZonedDateTime

import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId

/** A Subversion repository of a project. */
case class SubversionRepository(id: SubversionRepositoryId,
                                projectId: ProjectId,
                                name: String,
                                description: Option[String],
                                hookUrl: Option[String],
                                displayOrder: Int,
                                createdUserId: Option[UserId],
                                created: ZonedDateTime,
                                updatedUserId: Option[UserId],
                                updated: ZonedDateTime)

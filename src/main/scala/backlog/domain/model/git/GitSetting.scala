package backlog.domain.model.git

import java.time.ZonedDateTime

import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId

/** A project's git setting; `commitIssueUpdate` lets pushed commits update the issues they name. */
case class GitSetting(id: GitId,
                      projectId: ProjectId,
                      gitType: GitType,
                      commitIssueUpdate: Boolean,
                      createdUserId: Option[UserId],
                      created: ZonedDateTime,
                      updatedUserId: Option[UserId],
                      updated: ZonedDateTime)

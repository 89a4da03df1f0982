package backlog.domain.model.subversion

import java.time.ZonedDateTime

import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId

/** A project's Subversion setting; url and credentials are those of an external repository. */
case class SubversionSetting(id: SubversionId,
                             projectId: ProjectId,
                             subversionType: SubversionType,
                             url: Option[String],
                             svnUser: Option[String],
                             svnPassword: Option[String],
                             commitIssueUpdate: Boolean,
                             createdUserId: Option[UserId],
                             created: ZonedDateTime,
                             updatedUserId: Option[UserId],
                             updated: ZonedDateTime)

package backlog.domain.model.sharedfile

import java.time.ZonedDateTime

import backlog.domain.model.project.ProjectId
import backlog.domain.model.space.UserId

/** A file or directory of a project's file sharing; `dir` is the parent path, `size` unset for directories. */
case class SharedFile(id: SharedFileId,
                      projectId: ProjectId,
                      dir: String,
                      name: String,
                      size: Option[Long],
                      typeId: SharedFileType,
                      createdUserId: Option[UserId],
                      created: ZonedDateTime,
                      updatedUserId: Option[UserId],
                      updated: ZonedDateTime)

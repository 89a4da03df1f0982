package backlog.domain.model.activity

import java.time.LocalDate

import backlog.domain.model.project.{ ProjectId, VersionId }

/** A version or milestone as it was when the activity happened. */
case class VersionSnapshot(
    id: VersionId,
    projectId: ProjectId,
    name: String,
    description: Option[String],
    startDate: Option[LocalDate],
    releaseDueDate: Option[LocalDate],
    displayOrder: Option[Int],
    archived: Option[Boolean]
)

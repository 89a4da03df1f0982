package backlog.domain.model.activity

import java.time.LocalDate

import backlog.domain.model.project.VersionId

/** A version (milestone) created or deleted. */
case class ProjectActivityVersionContent(
    id: VersionId,
    name: String,
    startDate: Option[LocalDate],
    referenceDate: Option[LocalDate],
    description: Option[String]
) extends ProjectActivityContent

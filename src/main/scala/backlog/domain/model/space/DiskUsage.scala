package backlog.domain.model.space

import java.time.ZonedDateTime

import backlog.domain.model.project.ProjectId

/** Bytes (`amount`) a project uses for one kind of content. */
case class DiskUsage(projectId: ProjectId, typeId: DiskUsageType, amount: Long, updated: ZonedDateTime)

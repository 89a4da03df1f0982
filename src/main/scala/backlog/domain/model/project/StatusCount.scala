package backlog.domain.model.project

/** Number of a project's issues in one status. */
case class StatusCount(status: Status, count: Int)

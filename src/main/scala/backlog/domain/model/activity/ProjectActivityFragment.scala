package backlog.domain.model.activity

/** Reference to another activity of the same member-edit batch. */
case class ProjectActivityFragment(id: ProjectActivityId, activityType: ActivityType)

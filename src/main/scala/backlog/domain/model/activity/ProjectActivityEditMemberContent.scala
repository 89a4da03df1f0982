package backlog.domain.model.activity

/**
 * Members added to or removed from a project. `groupProjectActivities` refers to the other
 * activities recorded by the same edit, which ProjectActivity.grouping merges into one.
 */
case class ProjectActivityEditMemberContent(
    users: Seq[ProjectMemberSnapshot],
    groupProjectActivities: Seq[ProjectActivityFragment],
    comment: Option[String]
) extends ProjectActivityContent

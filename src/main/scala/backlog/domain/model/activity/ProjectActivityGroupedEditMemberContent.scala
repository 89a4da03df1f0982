package backlog.domain.model.activity

/** Several member-edit activities of one batch merged by ProjectActivity.grouping. */
case class ProjectActivityGroupedEditMemberContent(
    users: Seq[ProjectMemberSnapshot],
    groupProjectActivities: Seq[ProjectActivityFragment],
    comment: Option[String]
) extends ProjectActivityContent

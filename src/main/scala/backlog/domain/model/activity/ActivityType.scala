/*
 * Enumerates the kinds of project activity as case objects, each with a fixed integer code from 1
 * to 26, and turns a code back into its kind through a lookup table built from the full list.
 */
package backlog.domain.model.activity

/**
 * Kind of a project activity. `value` is the code stored in the activity's "type" column, in webhook
 * event lists and sent as "type" in API and webhook payloads.
 */
sealed abstract class ActivityType(val value: Int)

object ActivityType {
  /**
   * Codes are stored in activity rows and sent in payloads, so changing one would misread existing
   * data; a new kind needs an unused code and an entry in `all`, or apply cannot find it.
   */
  case object IssueCreated         extends ActivityType(1)
  case object IssueUpdated         extends ActivityType(2)
  case object IssueCommented       extends ActivityType(3)
  case object IssueDeleted         extends ActivityType(4)
  case object WikiCreated          extends ActivityType(5)
  case object WikiUpdated          extends ActivityType(6)
  case object WikiDeleted          extends ActivityType(7)
  case object FileAdded            extends ActivityType(8)
  case object FileUpdated          extends ActivityType(9)
  case object FileDeleted          extends ActivityType(10)
  case object SVNCommitted         extends ActivityType(11)
  case object GitPushed            extends ActivityType(12)
  case object GitRepositoryCreated extends ActivityType(13)
  case object IssueMultiUpdated    extends ActivityType(14)
  case object ProjectUserAdded     extends ActivityType(15)
  case object ProjectUserDeleted   extends ActivityType(16)
  case object IssueAddNotify       extends ActivityType(17)
  case object PullRequestCreated   extends ActivityType(18)
  case object PullRequestUpdated   extends ActivityType(19)
  case object PullRequestCommented extends ActivityType(20)
  case object PullRequestDeleted   extends ActivityType(21)
  case object VersionCreated       extends ActivityType(22)
  case object VersionUpdated       extends ActivityType(23)
  case object VersionDeleted       extends ActivityType(24)
  case object ProjectGroupAdded    extends ActivityType(25)
  case object ProjectGroupDeleted  extends ActivityType(26)

  /** Every activity type, in code order. */
  val all: List[ActivityType] = List(
    IssueCreated, IssueUpdated, IssueCommented, IssueDeleted,
    WikiCreated, WikiUpdated, WikiDeleted,
    FileAdded, FileUpdated, FileDeleted,
    SVNCommitted, GitPushed, GitRepositoryCreated,
    IssueMultiUpdated, ProjectUserAdded, ProjectUserDeleted, IssueAddNotify,
    PullRequestCreated, PullRequestUpdated, PullRequestCommented, PullRequestDeleted,
    VersionCreated, VersionUpdated, VersionDeleted,
    ProjectGroupAdded, ProjectGroupDeleted
  )

  /**
   * This must stay below `all`, because object vals are initialized top to bottom and an earlier
   * position would read `all` as null; if two kinds shared a code, toMap would keep the later one.
   */
  private val byValue: Map[Int, ActivityType] = all.map(t => t.value -> t).toMap

  /** The activity type with the given code; an unknown code throws IllegalArgumentException. */
  def apply(value: Int): ActivityType =
    // getOrElse takes its default by name, so the exception is created only on a miss:
    // ActivityType(14) gives IssueMultiUpdated, while ActivityType(0) or ActivityType(27) throws.
    byValue.getOrElse(value, throw new IllegalArgumentException(s"Unknown activity type: $value"))
}

package backlog.domain.model.space

/**
 * What a disk usage row measures. `id` is the code stored in the disk usage TYPE_ID column.
 */
sealed abstract class DiskUsageType(val id: Int)

object DiskUsageType {
  case object Issue       extends DiskUsageType(1)
  case object Wiki        extends DiskUsageType(2)
  case object File        extends DiskUsageType(3)
  case object Subversion  extends DiskUsageType(4)
  case object Git         extends DiskUsageType(5)
  case object PullRequest extends DiskUsageType(6)

  val all: List[DiskUsageType] = List(Issue, Wiki, File, Subversion, Git, PullRequest)

  def apply(id: Int): DiskUsageType =
    all.find(_.id == id).getOrElse(throw new IllegalArgumentException(s"Unknown disk usage type: $id"))
}

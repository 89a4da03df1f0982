package backlog.domain.model.project

/** Kind of a project's source repository; `id` is the stored TYPE column. */
sealed abstract class RepositoryType(val id: Short)

object RepositoryType {
  case object Subversion extends RepositoryType(1)
  case object Git extends RepositoryType(2)
}

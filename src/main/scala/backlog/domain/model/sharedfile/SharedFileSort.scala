package backlog.domain.model.sharedfile

/** The keys a shared file search can be sorted by. */
sealed abstract class SharedFileSort

object SharedFileSort {
  case object Name     extends SharedFileSort
  case object Size     extends SharedFileSort
  case object Type     extends SharedFileSort
  case object Updated  extends SharedFileSort
  /** The user who last updated the file. */
  case object Author   extends SharedFileSort
  case object Dir      extends SharedFileSort
  /** Directory and name together. */
  case object FullPath extends SharedFileSort
}

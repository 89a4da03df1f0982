package backlog.domain.model.wiki

/** What happened to a wiki page that needs its search index brought up to date; the job context stores its name. */
sealed abstract class JobPageUpdatedType

object JobPageUpdatedType {
  case object Created extends JobPageUpdatedType
  case object Updated extends JobPageUpdatedType
  case object Deleted extends JobPageUpdatedType
}

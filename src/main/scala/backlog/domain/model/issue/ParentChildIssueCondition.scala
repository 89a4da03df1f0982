package backlog.domain.model.issue

/** Which issues to keep by their place in parent/child relations; `id` is the code the database query takes. */
sealed abstract class ParentChildIssueCondition(val id: Int)

object ParentChildIssueCondition {
  case object All extends ParentChildIssueCondition(0)
  case object NotChildIssue extends ParentChildIssueCondition(1)
  case object ChildIssue extends ParentChildIssueCondition(2)
  /** Issues that are neither a parent nor a child. */
  case object LonelyIssue extends ParentChildIssueCondition(3)
  case object ParentIssue extends ParentChildIssueCondition(4)
}

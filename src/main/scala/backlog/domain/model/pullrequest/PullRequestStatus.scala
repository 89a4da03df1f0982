/*
 * Maps the stored status id to the three pull request states and back. apply throws
 * IllegalArgumentException for an id outside 1 to 3, for example 4.
 */
package backlog.domain.model.pullrequest

/** State of a pull request; `id` is the stored STATUS_ID. */
sealed abstract class PullRequestStatus(val id: Int)

object PullRequestStatus {
  case object Open   extends PullRequestStatus(1)
  case object Closed extends PullRequestStatus(2)
  case object Merged extends PullRequestStatus(3)

  val all: List[PullRequestStatus] = List(Open, Closed, Merged)

  def apply(id: Int): PullRequestStatus =
    all.find(_.id == id).getOrElse(throw new IllegalArgumentException(s"No such PullRequestStatus. (id:$id)"))
}

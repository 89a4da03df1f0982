/*
 * Lists the four queue states with fixed ids, and maps a stored id back to its state.
 */
package backlog.domain.model.job

/** State of a queued job; stored as its numeric id. */
sealed abstract class JobQueueStatus(val id: Int)

object JobQueueStatus {
  case object Waiting    extends JobQueueStatus(0)
  case object Processing extends JobQueueStatus(1)
  case object Success    extends JobQueueStatus(2)
  case object Failure    extends JobQueueStatus(3)

  private val all = List(Waiting, Processing, Success, Failure)

  def apply(id: Int): JobQueueStatus =
    // Any id outside 0 to 3 throws IllegalArgumentException instead of yielding a default state.
    all.find(_.id == id).getOrElse(throw new IllegalArgumentException(s"Unknown job queue status: $id"))
}

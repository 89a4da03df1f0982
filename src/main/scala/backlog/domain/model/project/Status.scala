package backlog.domain.model.project

/** Issue status, stored by its id. */
sealed abstract class Status(val id: Int, val name: String)

object Status {
  case object Open extends Status(1, "Open")
  case object InProgress extends Status(2, "In Progress")
  case object Resolved extends Status(3, "Resolved")
  case object Closed extends Status(4, "Closed")

  private val values: Seq[Status] = Seq(Open, InProgress, Resolved, Closed)

  /** @throws IllegalArgumentException for an unknown id */
  def apply(id: Int): Status =
    values.find(_.id == id).getOrElse(throw new IllegalArgumentException(s"Unknown status id: $id"))

  /** The status with this name, as issue change logs record it. @throws NoSuchElementException for an unknown name */
  def nameOf(name: String): Status =
    values.find(_.name == name).getOrElse(throw new NoSuchElementException(s"Unknown status name: $name"))
}

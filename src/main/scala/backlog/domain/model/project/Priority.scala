package backlog.domain.model.project

/** Issue priority, stored by its id. */
sealed abstract class Priority(val id: Int, val name: String)

object Priority {
  case object High extends Priority(2, "High")
  case object Normal extends Priority(3, "Normal")
  case object Low extends Priority(4, "Low")

  private val values: Seq[Priority] = Seq(High, Normal, Low)

  /** @throws IllegalArgumentException for an unknown id */
  def apply(id: Int): Priority =
    values.find(_.id == id).getOrElse(throw new IllegalArgumentException(s"Unknown priority id: $id"))

  /** The priority with this name, as issue change logs record it. @throws NoSuchElementException for an unknown name */
  def nameOf(name: String): Priority =
    values.find(_.name == name).getOrElse(throw new NoSuchElementException(s"Unknown priority name: $name"))
}

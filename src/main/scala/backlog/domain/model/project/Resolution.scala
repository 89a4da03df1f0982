package backlog.domain.model.project

/** How an issue was resolved, stored by its id. */
sealed abstract class Resolution(val id: Int, val name: String)

object Resolution {
  case object Fixed extends Resolution(0, "Fixed")
  case object WontFix extends Resolution(1, "Won't Fix")
  case object Invalid extends Resolution(2, "Invalid")
  case object Duplicate extends Resolution(3, "Duplicate")
  case object CannotReproduce extends Resolution(4, "Cannot Reproduce")

  private val values: Seq[Resolution] = Seq(Fixed, WontFix, Invalid, Duplicate, CannotReproduce)

  /** @throws IllegalArgumentException for an unknown id */
  def apply(id: Int): Resolution =
    values.find(_.id == id).getOrElse(throw new IllegalArgumentException(s"Unknown resolution id: $id"))

  /** The resolution with this name, as issue change logs record it. @throws NoSuchElementException for an unknown name */
  def nameOf(name: String): Resolution =
    values.find(_.name == name).getOrElse(throw new NoSuchElementException(s"Unknown resolution name: $name"))
}

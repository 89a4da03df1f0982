package backlog.domain.model.space

/**
 * Role of a user in a space. `value` is the code stored in the users' ROLE_TYPE column and sent as
 * "roleType".
 */
sealed abstract class Role(val value: Int)

object Role {
  case object Admin         extends Role(1)
  case object Developer     extends Role(2)
  case object Reporter      extends Role(3)
  case object Viewer        extends Role(4)
  case object GuestReporter extends Role(5)
  case object GuestViewer   extends Role(6)

  val all: List[Role] = List(Admin, Developer, Reporter, Viewer, GuestReporter, GuestViewer)

  def apply(value: Int): Role =
    all.find(_.value == value).getOrElse(throw new IllegalArgumentException(s"Unknown role type: $value"))
}

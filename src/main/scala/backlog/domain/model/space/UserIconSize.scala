package backlog.domain.model.space

/**
 * Size variant of a user icon. `suffix` is appended to a stored icon's file name to name that
 * variant; toString gives the same text, so both can build the same key.
 */
sealed abstract class UserIconSize(val suffix: String) {
  override def toString: String = suffix
}

object UserIconSize {
  case object Original  extends UserIconSize("")
  case object Large     extends UserIconSize("_100")
  case object Thumbnail extends UserIconSize("_32")
}

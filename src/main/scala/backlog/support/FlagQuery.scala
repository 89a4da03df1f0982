package backlog.support

/**
 * A condition on a boolean column: only true, only false, or either (value None: no condition).
 */
sealed abstract class FlagQuery(val value: Option[Boolean])

object FlagQuery {

  case object True extends FlagQuery(Some(true))

  case object False extends FlagQuery(Some(false))

  case object Both extends FlagQuery(None)

}

package backlog.support

/**
 * Sort direction of a listing; toBoolean is true for ascending.
 */
sealed abstract class Order(val toBoolean: Boolean)

object Order {

  case object Ascending extends Order(true)

  case object Descending extends Order(false)

}

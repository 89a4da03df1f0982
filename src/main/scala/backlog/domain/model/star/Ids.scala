/*
 * Typed Int ids for Star and StarNotify; toString prints the bare number, e.g. StarId(7) prints 7.
 */
package backlog.domain.model.star

case class StarId(value: Int) {
  override def toString: String = value.toString
}

case class StarNotifyId(value: Int) {
  override def toString: String = value.toString
}

/*
 * Typed Int id of a watch; toString prints the bare number.
 */
package backlog.domain.model.watch

case class WatchId(value: Int) {
  override def toString: String = value.toString
}

package backlog.domain.model.watch

/** What a watch follows; `value` is the code stored in the watch's TYPE column. */
sealed abstract class WatchType(val value: Int)

object WatchType {
  case object Issue extends WatchType(1)
}

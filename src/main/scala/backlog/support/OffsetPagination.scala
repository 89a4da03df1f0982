package backlog.support

/**
 * Offset paging: skip `offset` rows (none when empty), then read `countOrLimit` rows in `order`.
 */
case class OffsetPagination(countOrLimit: Int, offset: Option[Int] = None, order: Order = Order.Descending)

package backlog.support

/**
 * A page asked for by id: `since` is the id the rows must follow (minId), `offset` the id they
 * must precede (maxId). `count` is the page size asked for and `limit` an optional further
 * bound (unbounded by default); the smaller of the two is read, within the reader's ceiling.
 */
case class PaginationQuery(since: Option[Long] = None,
                           order: Order = Order.Descending,
                           limit: Int = Int.MaxValue,
                           offset: Option[Long] = None,
                           count: Int = PaginationQuery.DefaultCount) extends Pagination {

  override def minId: Option[Long] = since

  override def maxId: Option[Long] = offset

  override def countOrLimit(default: Int): Int = math.min(math.min(count, limit), default)

}

object PaginationQuery {

  val DefaultCount: Int = 20

}

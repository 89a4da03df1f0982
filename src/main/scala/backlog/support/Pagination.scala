package backlog.support

/**
 * Id-bounded paging: rows with id greater than minId and less than maxId, in the given order,
 * count of them at most.
 */
trait Pagination {

  def minId: Option[Long]

  def maxId: Option[Long]

  def order: Order

  def count: Int

  /**
   * The number of rows to read, never more than `default`, the reading side's own ceiling.
   */
  def countOrLimit(default: Int): Int

}

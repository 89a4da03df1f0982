/*
 * Reads a result-set row's integer ID and TOTAL_COUNT columns into a record, then turns that
 * record into a domain StatusCount with the id wrapped in Status.
 */
package backlog.port.adapter.persistence.record

import backlog.domain.model.project.{ Status, StatusCount }
import scalikejdbc.WrappedResultSet

object StatusCountRecord {

  def apply(rs: WrappedResultSet): StatusCountRecord =
    // The labels must match the column aliases in the calling query.
    new StatusCountRecord(rs.int("ID"), rs.int("TOTAL_COUNT"))

  def toStatusCount(record: StatusCountRecord): StatusCount = {
    new StatusCount(Status(record.id), record.count)
  }
}

case class StatusCountRecord(id: Int, count: Int)

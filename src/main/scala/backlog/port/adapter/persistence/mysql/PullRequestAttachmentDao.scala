/*
 * Reads and writes pull request attachment rows through ScalikeJDBC. Each method opens its session
 * with withDBSession, using the caller's IOContext. Selects share the "pra" alias and map rows
 * back through PullRequestAttachmentRecord(pra.resultName), while insert, update and delete use
 * the unaliased column names. create builds its result from its arguments plus the generated key
 * instead of reading the row back, and save returns its argument after the update.
 */
package backlog.port.adapter.persistence.mysql

import java.time.ZonedDateTime
import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.PullRequestAttachmentRecord
import backlog.support.IOContext
import scalikejdbc._

object PullRequestAttachmentDao extends DaoOnJDBC {

  /**
   * Shared alias for every select here. The same alias must be passed to resultName when mapping,
   * or the selected column labels will not line up with the record's fields.
   */
  val pra = PullRequestAttachmentRecord.syntax("pra")

  /**
   * Filters on both id and pullRequestId, so an existing attachment id under another pull request
   * gives None. With single, more than one matching row raises an error instead of picking one.
   */
  def find(pullRequestId: Int, id: Int)(implicit io: IOContext): Option[PullRequestAttachmentRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(PullRequestAttachmentRecord as pra)
          .where
          .eq(pra.field("id"), id)
          .and
          .eq(pra.field("pullRequestId"), pullRequestId)
      }.map(PullRequestAttachmentRecord(pra.resultName)).single.apply()
    }

  def findByPullRequest(pullRequestId: Int)(implicit io: IOContext): List[PullRequestAttachmentRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(PullRequestAttachmentRecord as pra)
          .where
          .eq(pra.field("pullRequestId"), pullRequestId)
      }.map(PullRequestAttachmentRecord(pra.resultName)).list.apply()
    }

  /**
   * The name must equal the stored value as the database compares it. single expects at most one
   * attachment per name within a pull request and raises an error if there are more.
   */
  def findByPullRequestIdAndName(pullRequestId: Int, name: String)(
      implicit io: IOContext): Option[PullRequestAttachmentRecord] =
    withDBSession(io) { implicit session =>
      withSQL {
        select
          .from(PullRequestAttachmentRecord as pra)
          .where
          .eq(pra.field("pullRequestId"), pullRequestId)
          .and
          .eq(pra.field("name"), name)
      }.map(PullRequestAttachmentRecord(pra.resultName)).single.apply()
    }

  /**
   * count(*) with no GROUP BY yields exactly one row, so the .get cannot fail. A pull request with
   * no attachments gives 0.
   */
  def countAttachmentOfPullRequest(pullRequestId: Int)(implicit io: IOContext): Int = withDBSession(io) {
    implicit session =>
      withSQL {
        select(sqls"count(*)")
          .from(PullRequestAttachmentRecord as pra)
          .where
          .eq(pra.field("pullRequestId"), pullRequestId)
      }.map(_.int(1)).single.apply().get
  }

  def create(pullRequestId: Int,
             name: String,
             size: Int,
             path: Option[String] = None,
             createdUserId: Option[Int] = None,
             created: ZonedDateTime,
             updatedUserId: Option[Int] = None,
             updated: ZonedDateTime)(implicit io: IOContext): PullRequestAttachmentRecord =
    withDBSession(io) { implicit session =>
      val column = PullRequestAttachmentRecord.column
      val generatedKey = withSQL {
        insert
          .into(PullRequestAttachmentRecord)
          .columns(
            column.field("pullRequestId"),
            column.field("name"),
            column.field("size"),
            column.field("path"),
            column.field("createdUserId"),
            column.field("created"),
            column.field("updatedUserId"),
            column.field("updated")
          )
          .values(pullRequestId,
                  name,
                  size,
                  path,
                  createdUserId,
                  created,
                  updatedUserId,
                  updated)
      }.updateAndReturnGeneratedKey.apply()

      // The key is narrowed with toInt, and every other field is echoed from the arguments. Values
      // the database might set itself are not read back.
      PullRequestAttachmentRecord(
        id = generatedKey.toInt,
        pullRequestId = pullRequestId,
        name = name,
        size = size,
        path = path,
        createdUserId = createdUserId,
        created = created,
        updatedUserId = updatedUserId,
        updated = updated
      )
    }

  def save(record: PullRequestAttachmentRecord)(
      implicit
      io: IOContext): PullRequestAttachmentRecord = withDBSession(io) { implicit session =>
    val column = PullRequestAttachmentRecord.column
    withSQL {
      // Writes every column, including id, matched on that same id, so the key does not change.
      // The affected-row count is discarded, so an unknown id changes nothing and the record is
      // still returned.
      update(PullRequestAttachmentRecord)
        .set(
          column.field("id")            -> record.id,
          column.field("pullRequestId") -> record.pullRequestId,
          column.field("name")          -> record.name,
          column.field("size")          -> record.size,
          column.field("path")          -> record.path,
          column.field("createdUserId") -> record.createdUserId,
          column.field("created")       -> record.created,
          column.field("updatedUserId") -> record.updatedUserId,
          column.field("updated")       -> record.updated
        )
        .where
        .eq(column.field("id"), record.id)
    }.update.apply()
    record
  }

  /**
   * Deletes by id alone, without checking the pull request. A missing id deletes no row and raises
   * no error.
   */
  def destroy(id: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    val column = PullRequestAttachmentRecord.column
    withSQL {
      delete
        .from(PullRequestAttachmentRecord)
        .where
        .eq(column.field("id"), id)
    }.update.apply()
  }
}

/*
 * Reads and writes pull request comment rows through scalikejdbc, and each method runs its query
 * inside withDBSession for the given IOContext. The lookups, the count and the paged listing share
 * the prcd alias to map result columns into PullRequestCommentRecord. create, save and destroy
 * name columns directly through PullRequestCommentRecord.column. create returns a record carrying
 * the database-generated id, and save and destroy later match rows by that id alone.
 */
package backlog.port.adapter.persistence.mysql

import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.PullRequestCommentRecord
import backlog.support.{ IOContext, Order, Pagination }
import scalikejdbc._

object PullRequestCommentDao extends DaoOnJDBC {
  /**
   * Table alias shared by the select queries; PullRequestCommentRecord(prcd.resultName) reads
   * columns under the names this alias produces.
   */
  val prcd: QuerySQLSyntaxProvider[SQLSyntaxSupport[PullRequestCommentRecord], PullRequestCommentRecord] = PullRequestCommentRecord.syntax("prcd")

  def find(id: Int)(implicit io: IOContext): Option[PullRequestCommentRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(PullRequestCommentRecord as prcd)
        .where
        .eq(prcd.field("id"), id)
    }.map { rs => PullRequestCommentRecord(prcd.resultName)(rs) }.single().apply()
  }

  /**
   * Returns None when the id exists but belongs to another pull request, so a comment cannot be
   * reached through the wrong parent.
   */
  def find(pullRequestId: Int, id: Int)(implicit io: IOContext): Option[PullRequestCommentRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(PullRequestCommentRecord as prcd)
        .where
        .eq(prcd.field("id"), id)
        .and
        .eq(prcd.field("pullRequestId"), pullRequestId)
    }.map { rs => PullRequestCommentRecord(prcd.resultName)(rs) }.single().apply()
  }

  /**
   * A count query yields exactly one row, so the get after single() never meets an empty result; a
   * pull request with no comments gives 0.
   */
  def countByPullRequestId(pullRequestId: Int)(implicit io: IOContext): Int = withDBSession(io) { implicit session =>
    withSQL {
      select(sqls"count(id)")
        .from(PullRequestCommentRecord as prcd)
        .where
        .eq(prcd.field("pullRequestId"), pullRequestId)
    }.map(_.int(1)).single().apply().get
  }

  def findByPullRequestId(pullRequestId: Int, pagination: Pagination)(implicit io: IOContext): List[PullRequestCommentRecord] = withDBSession(io) { implicit session =>
    // Sorting by id after created breaks ties between comments with the same timestamp, so page
    // boundaries stay stable across requests.
    val orderBy = (pagination.order match {
      case Order.Ascending  => List(prcd.field("created").asc, prcd.field("id").asc)
      case Order.Descending => List(prcd.field("created").desc, prcd.field("id").desc)
    })
    withSQL {
      // Both id bounds are exclusive, and a bound whose Option is empty adds no condition; for
      // example, maxId 50 with minId 10 keeps ids 11 to 49. The row limit comes from
      // pagination.countOrLimit, which is passed 100.
      select
        .from(PullRequestCommentRecord as prcd)
        .where
        .eq(prcd.field("pullRequestId"), pullRequestId)
        .and(pagination.maxId.map(id => sqls.lt(prcd.field("id"), id)))
        .and(pagination.minId.map(id => sqls.gt(prcd.field("id"), id)))
        .orderBy(orderBy: _*)
        .limit(pagination.countOrLimit(100))
    }.map { rs => PullRequestCommentRecord(prcd.resultName)(rs) }.list().apply()
  }

  def create(
    pullRequestId: Int,
    oldBlobId: Option[String],
    newBlobId: Option[String],
    filePath: Option[String],
    position: Option[Int],
    content: String,
    changelog: Option[String] = None,
    createdUserId: Option[Int] = None,
    created: ZonedDateTime,
    updatedUserId: Option[Int] = None,
    updated: ZonedDateTime
  )(implicit io: IOContext): PullRequestCommentRecord = withDBSession(io) { implicit session =>
    // The database generates the id; the returned key is a Long and is narrowed with toInt.
    val generatedKey = withSQL {
      val c = PullRequestCommentRecord.column
      insert.into(PullRequestCommentRecord)
        .columns(
          c.field("pullRequestId"),
          c.field("oldBlobId"),
          c.field("newBlobId"),
          c.field("filePath"),
          c.field("position"),
          c.field("content"),
          c.field("changelog"),
          c.field("createdUserId"),
          c.field("created"),
          c.field("updatedUserId"),
          c.field("updated")
        ).values(
          pullRequestId,
          oldBlobId,
          newBlobId,
          filePath,
          position,
          content,
          changelog,
          createdUserId,
          created,
          updatedUserId,
          updated
        )
    }.updateAndReturnGeneratedKey().apply()

    // Built from the arguments plus the generated key, without reading the row back.
    PullRequestCommentRecord(
      id = generatedKey.toInt,
      pullRequestId = pullRequestId,
      oldBlobId = oldBlobId,
      newBlobId = newBlobId,
      filePath = filePath,
      position = position,
      content = content,
      changelog = changelog,
      createdUserId = createdUserId,
      created = created,
      updatedUserId = updatedUserId,
      updated = updated
    )
  }

  def save(record: PullRequestCommentRecord)(implicit io: IOContext): PullRequestCommentRecord = withDBSession(io) { implicit session =>
    val c = PullRequestCommentRecord.column
    withSQL {
      // Only these columns are written, so oldBlobId, newBlobId, filePath and position keep their
      // stored values whatever the record holds. The given record is returned as passed, whether
      // or not a row matched.
      update(PullRequestCommentRecord)
        .set(
          c.field("id") -> record.id,
          c.field("pullRequestId") -> record.pullRequestId,
          c.field("content") -> record.content,
          c.field("changelog") -> record.changelog,
          c.field("createdUserId") -> record.createdUserId,
          c.field("created") -> record.created,
          c.field("updatedUserId") -> record.updatedUserId,
          c.field("updated") -> record.updated
        )
        .where
        .eq(c.field("id"), record.id)
    }.update().apply()
    record
  }

  def destroy(record: PullRequestCommentRecord)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    val c = PullRequestCommentRecord.column
    // Only record.id selects the row; an id with no matching row deletes nothing and raises no
    // error.
    withSQL { delete.from(PullRequestCommentRecord).where.eq(c.field("id"), record.id) }.update().apply()
  }

}

/*
 * Lists one user's notifications, each paired with its project activity, filtered by project and
 * activity type and paged by exclusive id bounds. The query runs in a session from the IO context.
 */
package backlog
package port.adapter.persistence.postgres

import support.IOContext
import backlog.port.adapter.persistence.dao
import scalikejdbc._
import infrastructure.jdbc._
import port.adapter.persistence._
import record._
import backlog.support.{Pagination, Order}

object ProjectActivityNotifyDao extends DaoOnJDBC with dao.ProjectActivityNotifyDao {

  override def findByReceiverId(receiverId: Int, projectIds: Seq[Int], activityType: Seq[Int], pagination: Pagination)
                      (implicit io: IOContext): List[(ProjectActivityNotifyRecord, ProjectActivityRecord)] = withDBSession(io) { implicit session =>
    // An empty project list, or a minId above maxId, returns Nil without querying.
    if (projectIds.isEmpty) Nil
    else if (pagination.maxId.isDefined && pagination.minId.isDefined &&
      pagination.minId.get > pagination.maxId.get) {
      // ignore impossible request (no record can fill this)
      Nil
    } else {
      // Id breaks ties between equal created values, keeping page order stable.
      val orderBy = pagination.order match {
        case Order.Ascending => List(pan.field("created").asc, pan.field("id").asc)
        case Order.Descending => List(pan.field("created").desc, pan.field("id").desc)
      }
      withSQL {
        // Despite the left join, the filters on the joined activity drop notifications that have
        // no matching activity.
        select.from(ProjectActivityNotifyRecord as pan)
          .leftJoin(ProjectActivityRecord as pa)
          .on(pan.field("projectActivityId"), pa.field("id"))
          .where
          .eq(pan.field("userId"), receiverId)
          .and.in(pa.field("activityType"), activityType)
          .and.in(pa.field("projectId"), projectIds)
          .and(pagination.maxId.map(id => sqls.lt(pan.field("id"), id)))
          .and(pagination.minId.map(id => sqls.gt(pan.field("id"), id)))
          .orderBy(orderBy: _*)
          .limit(pagination.countOrLimit(100))
      }.map { rs =>
        (ProjectActivityNotifyRecord(pan.resultName)(rs), ProjectActivityRecord(pa.resultName)(rs))
      }.list().apply()
    }
  }

}

/*
 * Reads notification rows together with the users they went to and returns them as
 * NotifiedUserRecord lists. Each lookup starts from notify-resource rows. It left-joins the
 * project-activity notification, that notification's user and the user's account, then filters on
 * one criterion and orders by notify-resource id. Every query runs inside a session opened by
 * withDBSession for the given IOContext.
 */
package backlog
package port.adapter.persistence.mysql

import backlog.port.adapter.persistence.record._
import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.support.IOContext
import scalikejdbc._

object NotifiedUserDao extends DaoOnJDBC {
  /**
   * All three queries build their SQL and read their result columns through these four shared
   * aliases.
   */
  val pan = ProjectActivityNotifyRecord.syntax("pan")
  val nr  = NotifyResourceRecord.syntax("nr")
  val u   = UserRecord.syntax("u")
  val na  = NulabAccountRecord.syntax("na")

  /**
   * The filter is on a left-joined column, so resource rows without a matching notification fail
   * the comparison and drop out.
   */
  def findByProjectActivityId(projectActivityId: Long)(implicit io: IOContext): List[NotifiedUserRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(NotifyResourceRecord as nr)
        .leftJoin(ProjectActivityNotifyRecord as pan)
        .on(nr.projectActivityNotifyId, pan.id)
        .leftJoin(UserRecord as u)
        .on(pan.userId, u.id)
        .leftJoin(NulabAccountRecord as na)
        .on(pan.userId, na.userId)
        .where
        .eq(pan.projectActivityId, projectActivityId)
        .orderBy(nr.id)
    }.map(implicit rs => NotifiedUserRecord(pan, nr, u, na)).list.apply()
  }

  /**
   * This is an exact match on the resource string, so each returned row carries that same
   * resource.
   */
  def findByResource(resource: String)(implicit io: IOContext): List[NotifiedUserRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(NotifyResourceRecord as nr)
        .leftJoin(ProjectActivityNotifyRecord as pan)
        .on(nr.projectActivityNotifyId, pan.id)
        .leftJoin(UserRecord as u)
        .on(pan.userId, u.id)
        .leftJoin(NulabAccountRecord as na)
        .on(pan.userId, na.userId)
        .where
        .eq(nr.resource, resource)
        .orderBy(nr.id)
    }.map(implicit rs => NotifiedUserRecord(pan, nr, u, na)).list.apply()
  }

  /**
   * The argument goes straight into LIKE, so the caller supplies any wildcards, as in "issue%";
   * without % or _ it matches like findByResource.
   */
  def findByResourceQuery(resource: String)(implicit io: IOContext): List[NotifiedUserRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(NotifyResourceRecord as nr)
        .leftJoin(ProjectActivityNotifyRecord as pan)
        .on(nr.projectActivityNotifyId, pan.id)
        .leftJoin(UserRecord as u)
        .on(pan.userId, u.id)
        .leftJoin(NulabAccountRecord as na)
        .on(pan.userId, na.userId)
        .where
        .like(nr.resource, resource)
        .orderBy(nr.id)
    }.map(implicit rs => NotifiedUserRecord(pan, nr, u, na)).list.apply()
  }

}

package backlog
package port.adapter.persistence.mysql

import infrastructure.jdbc.DaoOnJDBC
import port.adapter.persistence.record._
import support.IOContext

import scalikejdbc._

object NotificationDao extends DaoOnJDBC {

  val pan = ProjectActivityNotifyRecord.syntax("pan")
  val pa = ProjectActivityRecord.syntax("pa")
  val nr = NotifyResourceRecord.syntax("nr")
  val u = UserRecord.syntax("u")

  /**
   * A None alreadyRead adds no condition, so read and unread are both counted. count(1) always
   * returns one row, so .get does not fail.
   */
  def countByUserIdAndAlreadyRead(userId: Int, alreadyRead: Option[Boolean])(implicit io: IOContext): Int = withDBSession(io) { implicit s =>
    withSQL {
      select(sqls"count(1)").from(ProjectActivityNotifyRecord as pan)
        .where
        .eq(pan.field("userId"), userId)
        .and(alreadyRead.map { v => sqls.eq(pan.field("alreadyRead"), v) })
    }.map(_.int(1)).single.apply.get
  }

  def countByUserId(userId: Int, alreadyRead: Option[Boolean], resourceAlreadyRead: Option[Boolean])(implicit io: IOContext): Int = withDBSession(io) { implicit s =>
    resourceAlreadyRead match {
      case Some(b) =>
        withSQL {
          // Counts resource rows, not notifications: a notification with several matching
          // resources counts once per resource. The userId condition in WHERE drops resources with
          // no joined notification.
          select(sqls"count(1)").from(NotifyResourceRecord as nr)
            .leftJoin(ProjectActivityNotifyRecord as pan)
            .on(nr.field("projectActivityNotifyId"), pan.field("id"))
            .where.eq(nr.field("alreadyRead"), b)
            .and.eq(pan.field("userId"), userId)
            .and(alreadyRead.map { v => sqls.eq(pan.field("alreadyRead"), v) })
        }.map(_.int(1)).single.apply.get
      case None =>
        // no filter on resources: count notifications only
        countByUserIdAndAlreadyRead(userId, alreadyRead)
    }
  }

  def countByUserId(userId: Int, minId: Option[Long], maxId: Option[Long], limit: Int)(implicit io: IOContext): Int = withDBSession(io) { implicit s =>
    withSQL {
      select(sqls"count(1)").from(ProjectActivityNotifyRecord as pan)
        .where
        .eq(pan.field("userId"), userId)
        .and(minId.map { v => sqls.lt(pan.field("id"), v) })
        .and(maxId.map { v => sqls.gt(pan.field("id"), v) })
        .limit(limit)
    }.map(_.int(1)).single.apply.get
  }

}

/*
 * Reads licence type rows from MySQL with ScalikeJDBC, either one by id or all, each query running
 * in a session opened from the implicit IOContext.
 */
package backlog.port.adapter.persistence.mysql

import backlog.port.adapter.persistence.record.LicenceTypeRecord
import backlog.support.IOContext
import backlog.infrastructure.jdbc.DaoOnJDBC

import scalikejdbc._

object LicenceTypeDao extends DaoOnJDBC {

  /**
   * Both queries alias the table as lt and map rows through its result names.
   */
  val lt = LicenceTypeRecord.syntax("lt")

  def find(id: Int)(implicit io: IOContext): Option[LicenceTypeRecord] = withDBSession(io) { implicit session =>
    withSQL {
      // .single gives None when no id matches.
      select.from(LicenceTypeRecord as lt).where.eq(lt.id, id)
    }.map(LicenceTypeRecord(lt.resultName)).single.apply()
  }

  def all()(implicit io: IOContext): List[LicenceTypeRecord] = withDBSession(io) { implicit session =>
    withSQL {
      // There is no filter or ordering, so every row comes back in whatever order the database
      // returns.
      select.from(LicenceTypeRecord as lt)
    }.map(LicenceTypeRecord(lt.resultName)).list.apply()
  }
}

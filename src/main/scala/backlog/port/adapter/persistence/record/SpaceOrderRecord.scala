/*
 * Reads rows of the space_order table into a flat record and turns that record into the domain
 * SpaceOrder. Rows are mapped through scalikejdbc's SQLSyntaxSupport, and the jsr310 import lets
 * the created and updated columns decode as ZonedDateTime.
 */
package backlog.port.adapter.persistence.record

import backlog.domain.model.licence.{ SpaceKey, SpaceOrder }
import backlog.domain.model.space.UserId
import scalikejdbc._
import scalikejdbc.jsr310._

import java.time.ZonedDateTime

case class SpaceOrderRecord(
    spaceKey: String,
    authKey: String,
    orderXml: Option[String] = None,
    createdUserId: Option[Int] = None,
    created: ZonedDateTime,
    updatedUserId: Option[Int] = None,
    updated: ZonedDateTime
)

object SpaceOrderRecord extends SQLSyntaxSupport[SpaceOrderRecord] {

  override val tableName = "space_order"

  /**
   * Because the columns are listed explicitly, resultName checks each field read in apply against
   * this list, so a field without a matching column here fails to map.
   */
  override val columns = Seq(
    "SPACE_KEY",
    "AUTH_KEY",
    "ORDER_XML",
    "CREATED_USER_ID",
    "CREATED",
    "UPDATED_USER_ID",
    "UPDATED"
  )

  def apply(
      so: SyntaxProvider[SpaceOrderRecord]
  )(rs: WrappedResultSet): SpaceOrderRecord = apply(so.resultName)(rs)

  /**
   * Option-typed fields come back as None when the column holds SQL NULL.
   */
  def apply(
      so: ResultName[SpaceOrderRecord]
  )(rs: WrappedResultSet): SpaceOrderRecord =
    new SpaceOrderRecord(
      spaceKey = rs.get(so.spaceKey),
      authKey = rs.get(so.authKey),
      orderXml = rs.get(so.orderXml),
      createdUserId = rs.get(so.createdUserId),
      created = rs.get(so.created),
      updatedUserId = rs.get(so.updatedUserId),
      updated = rs.get(so.updated)
    )

  /**
   * User ids are wrapped in UserId only when present, so an absent id stays None.
   */
  def toSpaceOrder(record: SpaceOrderRecord): SpaceOrder = new SpaceOrder(
    spaceKey = SpaceKey(record.spaceKey),
    authKey = record.authKey,
    orderXml = record.orderXml,
    createdUserId = record.createdUserId.map(UserId(_)),
    created = record.created,
    updatedUserId = record.updatedUserId.map(UserId(_)),
    updated = record.updated
  )

}

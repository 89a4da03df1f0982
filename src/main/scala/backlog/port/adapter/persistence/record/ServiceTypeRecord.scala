/*
 * Maps rows of the service_type table to ServiceTypeRecord values with scalikejdbc's
 * SQLSyntaxSupport, then turns those records into the domain ServiceType. A query builds aliased
 * column names from the syntax provider, apply reads each field from a WrappedResultSet by those
 * names, and toServiceType wraps the raw Int ids in typed ids.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import scalikejdbc._
import backlog.domain.model.space._
import backlog.domain.model.licence.LicenceTypeId

/**
 * サービスタイプレコード
 *
 * @param id ID
 * @param name サービスタイプ名
 * @param target 対象Backlogサービス名
 * @param defaultLicenceTypeId デフォルト種別ID
 * @param prefixPath パス接頭辞
 * @param currencyCode 通貨コード
 * @param currencyUnit 通貨単位
 * @param currencyUnitHead 通貨単位先頭フラグ
 * @param currencyUnitAmount 通貨単位金額
 * @param currencyFormat 通貨フォーマット
 * @param createdUserId 作成ユーザーID
 * @param created 作成日時
 * @param updatedUserId 更新ユーザーID
 * @param updated 更新日時
 */
case class ServiceTypeRecord(
  id: Int,
  name: String,
  target: String,
  defaultLicenceTypeId: Option[Int] = None,
  prefixPath: String,
  currencyCode: String,
  currencyUnit: String,
  currencyUnitHead: Boolean,
  currencyUnitAmount: Int,
  currencyFormat: String,
  createdUserId: Option[Int] = None,
  created: ZonedDateTime,
  updatedUserId: Option[Int] = None,
  updated: ZonedDateTime)

/**
 * サービスタイプレコードコンパニオンオブジェクト
 */
object ServiceTypeRecord extends SQLSyntaxSupport[ServiceTypeRecord] {

  /**
   * Passes the provider's resultName to the ResultName overload, so the provider must carry the
   * same alias that the SELECT used.
   */
  def apply(st: SyntaxProvider[ServiceTypeRecord])(rs: WrappedResultSet): ServiceTypeRecord =
    apply(st.resultName)(rs)

  def apply(st: ResultName[ServiceTypeRecord])(rs: WrappedResultSet): ServiceTypeRecord =
    // Each field's declared type selects the scalikejdbc TypeBinder, so the Option fields come
    // back as None when their column is SQL NULL.
    new ServiceTypeRecord(
      id = rs.get(st.id),
      name = rs.get(st.name),
      target = rs.get(st.target),
      defaultLicenceTypeId = rs.get(st.defaultLicenceTypeId),
      prefixPath = rs.get(st.prefixPath),
      currencyCode = rs.get(st.currencyCode),
      currencyUnit = rs.get(st.currencyUnit),
      currencyUnitHead = rs.get(st.currencyUnitHead),
      currencyUnitAmount = rs.get(st.currencyUnitAmount),
      currencyFormat = rs.get(st.currencyFormat),
      createdUserId = rs.get(st.createdUserId),
      created = rs.get(st.created),
      updatedUserId = rs.get(st.updatedUserId),
      updated = rs.get(st.updated)
    )

  /**
   * サービスタイプレコードをサービスタイプへ変換します。
   *
   * @param record サービスタイプレコード
   * @return サービスタイプ
   */
  def toServiceType(record: ServiceTypeRecord): ServiceType =
    // Optional ids are mapped inside their Option, so None stays None and Some(3) becomes
    // Some(LicenceTypeId(3)).
    new ServiceType(
      id = ServiceTypeId(record.id),
      name = record.name,
      target = record.target,
      defaultLicenceTypeId = record.defaultLicenceTypeId map (LicenceTypeId(_)),
      prefixPath = record.prefixPath,
      currencyCode = record.currencyCode,
      currencyUnit = record.currencyUnit,
      currencyUnitHead = record.currencyUnitHead,
      currencyUnitAmount = record.currencyUnitAmount,
      currencyFormat = record.currencyFormat,
      createdUserId = record.createdUserId map (UserId(_)),
      created = record.created,
      updatedUserId = record.updatedUserId map (UserId(_)),
      updated = record.updated
    )

  /**
   * SQLSyntaxSupport uses this name when it builds queries and syntax providers.
   */
  override val tableName = "service_type"

  /**
   * With the columns listed here, SQLSyntaxSupport doesn't read them from table metadata, so every
   * field selector used in apply must resolve to one of these names, and a new record field needs
   * an entry here.
   */
  override val columns = Seq(
    "ID", "NAME", "TARGET", "DEFAULT_LICENCE_TYPE_ID", "PREFIX_PATH", "CURRENCY_CODE", "CURRENCY_UNIT",
    "CURRENCY_UNIT_HEAD", "CURRENCY_UNIT_AMOUNT", "CURRENCY_FORMAT",
    "CREATED_USER_ID", "CREATED", "UPDATED_USER_ID", "UPDATED"
  )
}

/*
 * Reads rows of the api_key table into ApiKeyRecord values through scalikejdbc and converts them
 * into domain ApiKey objects. A query built from this companion's syntax passes each row to apply,
 * which reads the aliased columns, and toApiKey then wraps the raw ids in ApiKeyId and UserId.
 */
package backlog.port.adapter.persistence.record

import java.time.ZonedDateTime

import scalikejdbc.jsr310._
import backlog.domain.model.space.{ApiKey, ApiKeyId, UserId}
import scalikejdbc._

/**
  *
  * @param createdUserId 登録ユーザ。登録ユーザーが存在しない場合はNULLをセット
  * @param updatedUserId 更新ユーザー。更新ユーザーが存在しない場合はNULLをセット
  */
case class ApiKeyRecord(apiKey: String,
                        userId: Int,
                        scope: Int,
                        memo: String,
                        createdUserId: Option[Int] = None,
                        created: ZonedDateTime,
                        updatedUserId: Option[Int] = None,
                        updated: ZonedDateTime)

object ApiKeyRecord extends SQLSyntaxSupport[ApiKeyRecord] {
  override val tableName: String           = "api_key"
  /**
   * Listing the columns explicitly means scalikejdbc does not read them from table metadata, so
   * every field read in apply must match an entry here.
   */
  override val columns: Seq[String] = Seq("API_KEY",
                                          "USER_ID",
                                          "SCOPE",
                                          "MEMO",
                                          "CREATED_USER_ID",
                                          "CREATED",
                                          "UPDATED_USER_ID",
                                          "UPDATED")

  /**
   * Unwraps the alias's result names and delegates to the overload below.
   */
  def apply(w: SyntaxProvider[ApiKeyRecord])(rs: WrappedResultSet): ApiKeyRecord =
    apply(w.resultName)(rs)
  /**
   * Nullable creator and updater columns are read with intOpt, so SQL NULL becomes None.
   */
  def apply(ak: ResultName[ApiKeyRecord])(rs: WrappedResultSet): ApiKeyRecord =
    new ApiKeyRecord(
      apiKey = rs.string(ak.field("apiKey")),
      userId = rs.int(ak.field("userId")),
      scope = rs.int(ak.field("scope")),
      memo = rs.string(ak.field("memo")),
      createdUserId = rs.intOpt(ak.field("createdUserId")),
      created = rs.zonedDateTime(ak.field("created")),
      updatedUserId = rs.intOpt(ak.field("updatedUserId")),
      updated = rs.zonedDateTime(ak.field("updated"))
    )

  /**
   * Absent users stay None, while Some(5) becomes Some(UserId(5)).
   */
  def toApiKey(record: ApiKeyRecord): ApiKey = {
    new ApiKey(
      ApiKeyId(record.apiKey),
      UserId(record.userId),
      record.scope,
      record.memo,
      record.createdUserId.map(ci => UserId(ci)),
      record.created,
      record.updatedUserId.map(ui => UserId(ui)),
      record.updated
    )
  }
}

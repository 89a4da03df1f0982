/*
 * Reads and writes rows of the OAuth2 client description table through scalikejdbc's query DSL,
 * with one method per operation. Each method runs inside withDBSession using the caller's implicit
 * IOContext. The two queries share the single "ocd" alias. The write methods return a record built
 * from their own inputs rather than one read back from the database.
 */
package backlog.port.adapter.persistence.mysql

import java.time.ZonedDateTime

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.support.IOContext
import scalikejdbc._

import backlog.port.adapter.persistence.record.OAuth2ClientDescriptionRecord

object OAuth2ClientDescriptionDao extends DaoOnJDBC {

  /**
   * find and findByClientId both select with this alias and map rows through ocd.resultName, so
   * the alias and the mapper must come from the same syntax object.
   */
  val ocd = OAuth2ClientDescriptionRecord.syntax("ocd")

  /**
   * single() gives None when no row has this id, and scalikejdbc throws if more than one row
   * matches.
   */
  def find(id: Int)(implicit io: IOContext): Option[OAuth2ClientDescriptionRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(OAuth2ClientDescriptionRecord as ocd)
        .where
        .eq(ocd.id, id)
    }.map(OAuth2ClientDescriptionRecord(ocd.resultName)).single().apply()
  }

  /**
   * Returns every row with this client id, for example one per lang, or an empty list when none
   * match.
   */
  def findByClientId(clientId: String)(implicit io: IOContext): List[OAuth2ClientDescriptionRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(OAuth2ClientDescriptionRecord as ocd)
        .where
        .eq(ocd.clientId, clientId)
    }.map(OAuth2ClientDescriptionRecord(ocd.resultName)).list().apply()
  }

  /**
   * The caller supplies the id and both timestamps; nothing is generated here. The returned record
   * is assembled from the arguments after the insert runs.
   */
  def create(id: Int, clientId: String, lang: String, name: String, description: String, siteUri: String, created: ZonedDateTime, updated: ZonedDateTime)(implicit io: IOContext): OAuth2ClientDescriptionRecord = withDBSession(io) { implicit session =>
    withSQL {
      insert.into(OAuth2ClientDescriptionRecord).columns(
        OAuth2ClientDescriptionRecord.column.id,
        OAuth2ClientDescriptionRecord.column.clientId,
        OAuth2ClientDescriptionRecord.column.lang,
        OAuth2ClientDescriptionRecord.column.name,
        OAuth2ClientDescriptionRecord.column.description,
        OAuth2ClientDescriptionRecord.column.siteUri,
        OAuth2ClientDescriptionRecord.column.created,
        OAuth2ClientDescriptionRecord.column.updated
      ).values(
          id,
          clientId,
          lang,
          name,
          description,
          siteUri,
          created,
          updated
        )
    }.update().apply()
    OAuth2ClientDescriptionRecord(
      id = id,
      clientId = clientId,
      lang = lang,
      name = name,
      description = description,
      siteUri = siteUri,
      created = created,
      updated = updated)
  }

  /**
   * Overwrites every column, id included, on the row whose id equals entity.id. The row count is
   * ignored, so if no row has that id nothing changes and the entity is still returned.
   */
  def save(entity: OAuth2ClientDescriptionRecord)(implicit io: IOContext): OAuth2ClientDescriptionRecord = withDBSession(io) { implicit session =>
    withSQL {
      update(OAuth2ClientDescriptionRecord).set(
        OAuth2ClientDescriptionRecord.column.id -> entity.id,
        OAuth2ClientDescriptionRecord.column.clientId -> entity.clientId,
        OAuth2ClientDescriptionRecord.column.lang -> entity.lang,
        OAuth2ClientDescriptionRecord.column.name -> entity.name,
        OAuth2ClientDescriptionRecord.column.description -> entity.description,
        OAuth2ClientDescriptionRecord.column.siteUri -> entity.siteUri,
        OAuth2ClientDescriptionRecord.column.created -> entity.created,
        OAuth2ClientDescriptionRecord.column.updated -> entity.updated
      ).where.eq(OAuth2ClientDescriptionRecord.column.id, entity.id)
    }.update().apply()
    entity
  }

  /**
   * Deletes the row with this id; when none exists the statement affects nothing and no error is
   * raised.
   */
  def destroy(id: Int)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    withSQL {
      delete.from(OAuth2ClientDescriptionRecord).where.eq(OAuth2ClientDescriptionRecord.column.id, id)
    }.update().apply()
  }
}

/*
 * Reads and writes default issue type rows through scalikejdbc's query DSL, running each statement
 * inside withDBSession for the given IOContext. findByLang selects rows for one language and maps
 * them to records through the dit alias. create, save and destroy issue insert, update and delete
 * statements, with save and destroy keyed on id. The write methods return records built from their
 * inputs rather than rows read back from the table.
 */
package backlog
package port.adapter.persistence.mysql

import java.time.ZonedDateTime
import scalikejdbc._
import jsr310._
import infrastructure.jdbc.DaoOnJDBC
import port.adapter.persistence.record.DefaultIssueTypeRecord
import support.IOContext

object DefaultIssueTypeDao extends DaoOnJDBC {
  /**
   * The "dit" alias prefixes the selected columns so that dit.resultName can map each result row
   * back into a record.
   */
  val dit = DefaultIssueTypeRecord.syntax("dit")
  val column = DefaultIssueTypeRecord.column

  def findByLang(lang: String)(implicit io: IOContext): List[DefaultIssueTypeRecord] = withDBSession(io) { implicit session =>
    (withSQL {
      // Matches lang by exact equality; a language with no rows yields an empty list.
      select.from(DefaultIssueTypeRecord as dit).where.eq(dit.field("lang"), lang)
    }.map(DefaultIssueTypeRecord(dit.resultName)) list()).apply()
  }

  /**
   * The created and updated timestamps have no defaults, so callers must always pass them, while
   * both user ids default to None.
   */
  def create(id: Int, lang: String, name: String, displayOrder: Int, color: String, createdUserId: Option[Int] = None, created: ZonedDateTime, updatedUserId: Option[Int] = None, updated: ZonedDateTime)(implicit io: IOContext): DefaultIssueTypeRecord = withDBSession(io) { implicit session =>
    withSQL {
      insert.into(DefaultIssueTypeRecord).columns(
        column.field("id"),
        column.field("lang"),
        column.field("name"),
        column.field("displayOrder"),
        column.field("color"),
        column.field("createdUserId"),
        column.field("created"),
        column.field("updatedUserId"),
        column.field("updated")
      ).values(
          id,
          lang,
          name,
          displayOrder,
          color,
          createdUserId,
          created,
          updatedUserId,
          updated
        )
    }.update().apply

    // Built from the arguments, so the returned record mirrors the inserted values without another
    // query.
    DefaultIssueTypeRecord(
      id = id,
      lang = lang,
      name = name,
      displayOrder = displayOrder,
      color = color,
      createdUserId = createdUserId,
      created = created,
      updatedUserId = updatedUserId,
      updated = updated)
  }

  def save(entity: DefaultIssueTypeRecord)(implicit io: IOContext): DefaultIssueTypeRecord = withDBSession(io) { implicit session =>
    withSQL {
      // Sets every column, id included, from entity on the row matching entity.id; the
      // affected-row count is discarded, so an unknown id changes nothing yet still returns
      // entity.
      update(DefaultIssueTypeRecord).set(
        column.field("id") -> entity.id,
        column.field("lang") -> entity.lang,
        column.field("name") -> entity.name,
        column.field("displayOrder") -> entity.displayOrder,
        column.field("color") -> entity.color,
        column.field("createdUserId") -> entity.createdUserId,
        column.field("created") -> entity.created,
        column.field("updatedUserId") -> entity.updatedUserId,
        column.field("updated") -> entity.updated
      ).where.eq(column.field("id"), entity.id)
    }.update().apply

    entity
  }

  def destroy(entity: DefaultIssueTypeRecord)(implicit io: IOContext): Unit = withDBSession(io) { implicit session =>
    withSQL {
      // Uses only entity.id, and a missing id deletes nothing.
      delete.from(DefaultIssueTypeRecord).where.eq(column.field("id"), entity.id)
    }.update().apply
  }

}

/*
 * Reads page rows without their content from MySQL using scalikejdbc's query DSL and returns them
 * as PageWithoutContentRecord values. Each method opens a session through withDBSession with the
 * implicit IOContext, builds a select over the shared table aliases, and maps columns by pwc's
 * result names. Lookups filter pages by id, project, space or name. recentlyViewedWikis instead
 * starts from a user's recent-page rows and pages through them.
 */
package backlog
package port.adapter.persistence.mysql

import scalikejdbc._

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.support.{ Order, OffsetPagination, IOContext }
import backlog.port.adapter.persistence.record.{ PageWithoutContentRecord, UserRecentPageRecord, ProjectRecord }

object PageWithoutContentDao extends DaoOnJDBC {
  /**
   * These aliases are built once and shared by the queries below, and field(...) and resultName
   * resolve columns through these alias names.
   */
  val urp = UserRecentPageRecord.syntax("urp")
  val pwc = PageWithoutContentRecord.syntax("pwc")
  val p = ProjectRecord.syntax("p")

  /**
   * single() gives None when no row has the id, and scalikejdbc raises an exception if more than
   * one row matches.
   */
  def findById(id: Int)(implicit io: IOContext): Option[PageWithoutContentRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(PageWithoutContentRecord as pwc)
        .where
        .eq(pwc.field("id"), id)
    }.map(PageWithoutContentRecord(pwc.resultName)).single().apply()
  }

  def findByProjectId(projectId: Int)(implicit io: IOContext): List[PageWithoutContentRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(PageWithoutContentRecord as pwc)
        .where
        .eq(pwc.field("projectId"), projectId)
    }.map(PageWithoutContentRecord(pwc.resultName)).list().apply()
  }

  /**
   * This overload also requires spaceId to match, so pages with this project id but another
   * spaceId are left out.
   */
  def findByProjectId(spaceId: Int, projectId: Int)(implicit io: IOContext): List[PageWithoutContentRecord] = withDBSession(io) { implicit session =>
    withSQL {
      select
        .from(PageWithoutContentRecord as pwc)
        .where
        .eq(pwc.field("spaceId"), spaceId)
        .and
        .eq(pwc.field("projectId"), projectId)
    }.map(PageWithoutContentRecord(pwc.resultName)).list().apply()
  }

  def recentlyViewedWikis(userId: Int, pagination: OffsetPagination)(implicit io: IOContext): List[PageWithoutContentRecord] =
    withDBSession(io) { implicit session =>
      // Sorts by when the user viewed the page, not by the page's own created column.
      val orderBy = pagination.order match {
        case Order.Ascending  => urp.field("created").asc
        case Order.Descending => urp.field("created").desc
      }
      // Although p is left-joined, the disabled = 0 test in WHERE drops rows with no matching
      // project, because NULL never equals 0. For example, an offset of None with countOrLimit 20
      // returns the first 20 views in the chosen order.
      withSQL {
        select
          .from(UserRecentPageRecord as urp)
          .leftJoin(PageWithoutContentRecord as pwc).on(urp.field("pageId"), pwc.field("id"))
          .leftJoin(ProjectRecord as p).on(urp.field("projectId"), p.field("id"))
          .where
          .eq(urp.field("userId"), userId)
          .and
          .eq(p.field("disabled"), 0)
          .orderBy(orderBy)
          .limit(pagination.countOrLimit)
          .offset(pagination.offset getOrElse 0)
      }.map(PageWithoutContentRecord(pwc.resultName)).list.apply()
    }

  /**
   * Only the id column is fetched, and a returned row counts as existing. Because single() accepts
   * at most one match, two same-named pages in the project make it throw instead of returning.
   */
  def existByName(projectId: Int, name: String)(implicit io: IOContext): Boolean = withDBSession(io) {
    implicit session =>
      withSQL {
        select
          .from(PageWithoutContentRecord as pwc)
          .where
          .eq(pwc.field("projectId"), projectId)
          .and
          .eq(pwc.field("name"), name)
      }.map(rs => rs.int(pwc.resultName.field("id"))).single().apply().isDefined
  }

  /**
   * Uses the same filter as existByName but maps the whole record, under the same at-most-one-row
   * rule.
   */
  def findByName(projectId: Int, name: String)(implicit io: IOContext): Option[PageWithoutContentRecord] = withDBSession(io) {
    implicit session =>
      withSQL {
        select
          .from(PageWithoutContentRecord as pwc)
          .where
          .eq(pwc.field("projectId"), projectId)
          .and
          .eq(pwc.field("name"), name)
      }.map(PageWithoutContentRecord(pwc.resultName)).single().apply()
  }
}

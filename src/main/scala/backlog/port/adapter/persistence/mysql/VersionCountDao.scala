/*
 * Reads, for one project, a per-version tally of issues split into four status columns (open, in
 * progress, resolved, closed). It merges grouped issue summary rows with every version row of the
 * project, so versions without issues still appear with zero counts. Issues with no version
 * collapse into a single row with id -1.
 */
package backlog.port.adapter.persistence.mysql

import backlog.infrastructure.jdbc.DaoOnJDBC
import backlog.port.adapter.persistence.record.VersionCountRecord
import backlog.support.IOContext
import scalikejdbc._

/**
  * [[VersionCountRecord]]のDAO
  */
object VersionCountDao extends DaoOnJDBC {

  /**
    * プロジェクトIDで取得する。<br/>
    * 発生しうる課題数を取得する。<br/>
    * 取得するステータスは絞らない。<br/>
    *
    * @param projectId プロジェクトID
    */
  def findByProjectId(projectId: Int)(implicit io: IOContext): List[VersionCountRecord] =
    // The inner query counts summary rows per version and status, putting count(*) into the column
    // for status_id 1 to 4; any other status adds only zeros. The UNION branch relies on version.*
    // having the same column order as the first select list. The outer GROUP BY id sums both
    // branches: a version with 3 status-1 and 2 status-4 issues yields 3, 0, 0, 2. The no-version
    // row gets display_order 2147483647, so it sorts after all versions.
    withDBSession(io) { implicit session =>
      // format: OFF
      sql"""
SELECT
  id,
  name,
  project_id,
  description,
  start_date,
  reference_date,
  display_order,
  archived,
  created_user_id,
  created,
  updated_user_id,
  updated,
  sum(count_open)     AS count_open,
  sum(count_progress) AS count_progress,
  sum(count_resolved) AS count_resolved,
  sum(count_closed)   AS count_closed
FROM (
       SELECT
         CASE WHEN summary.version_id IS NULL THEN -1
         ELSE version.id END            AS id,
         CASE WHEN summary.version_id IS NULL THEN ''
         ELSE version.name END          AS name,
         summary.project_id,
         CASE WHEN summary.version_id IS NULL THEN ''
         ELSE version.description END   AS description,
         version.start_date,
         version.reference_date,
         CASE WHEN summary.version_id IS NULL THEN 2147483647
         ELSE version.display_order END AS display_order,
         CASE WHEN summary.version_id IS NULL THEN FALSE
         ELSE version.archived END      AS archived,
         version.created_user_id,
         version.created,
         version.updated_user_id,
         version.updated,
         CASE WHEN summary.status_id = 1 THEN count(*)
         ELSE 0 END                     AS count_open,
         CASE WHEN summary.status_id = 2 THEN count(*)
         ELSE 0 END                     AS count_progress,
         CASE WHEN summary.status_id = 3 THEN count(*)
         ELSE 0 END                     AS count_resolved,
         CASE WHEN summary.status_id = 4 THEN count(*)
         ELSE 0 END                     AS count_closed
       FROM
         issue_fixed_version_summary AS summary
         LEFT OUTER JOIN version ON version.id = summary.version_id
       WHERE
         summary.project_id = ${projectId}
       GROUP BY summary.version_id, summary.status_id
       UNION
       SELECT
         version.*,
         0,
         0,
         0,
         0
       FROM version
       WHERE project_id = ${projectId}
     ) temp
GROUP BY id
ORDER BY display_order, id
     """
      // format: ON
        .map(rs => VersionCountRecord(rs)).list().apply()
    }

}
